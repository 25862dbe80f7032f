/*
 * Keeps the playlist from the latest hook call in a static field. A load and an expansion both
 * replace it the same way, with no other effect.
 */
package com.mideno.girlsgenerationsong;

/**
 * Stand-in for the playback service, which is not part of this code. The playlist managers call
 * its two static hooks; they keep the playlist that playback would use, nothing more.
 */
final class AudioService {

	static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}

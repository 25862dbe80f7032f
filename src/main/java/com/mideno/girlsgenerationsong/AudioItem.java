/*
 * Immutable copy of one playlist row, read at the same index from the playlist's four parallel
 * arrays. An index past the end of any array throws.
 */
package com.mideno.girlsgenerationsong;

/**
 * One track of a playlist: its title, description, file URL and track type.
 */
final class AudioItem {
	final String title;
	final String description;
	final String file;
	final String trackType;

	AudioItem(Playlist playlist, int index) {
		title = playlist.titles[index];
		description = playlist.descriptions[index];
		file = playlist.files[index];
		trackType = playlist.trackTypes[index];
	}

	/** A stream is played live; its server's status page tells what it plays. */
	boolean isStream() {
		// Calling equals on the literal lets a null trackType give false instead of throwing.
		return "stream".equals(trackType);
	}
}

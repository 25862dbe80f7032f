/*
 * The song title from the last field of a stream's status page, commas included.
 */
package com.mideno.girlsgenerationsong;

/**
 * What a stream's status page says is playing.
 */
final class Track {
	final String title;

	Track(String title) {
		this.title = title;
	}
}

/*
 * Immutable holder of three tags, any of which may be null when the file lacks it, plus a static
 * loader. The loader runs MediaMetadataRetriever in an AsyncTask and reports the result on the
 * main thread. Each call to load creates and runs a new task.
 */
package com.mideno.girlsgenerationsong;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The artist, album and year tags of an audio file.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the file at path off the main thread. The callback gets them, or null when
	 * the file has none; failed runs instead when the file can't be read.
	 */
	static void load(final String path, final TrackInfoCallback callback, final Runnable failed) {
		new AsyncTask<Void, Void, TrackInfo>() {
			// Set in the background and read in onPostExecute. It separates a read failure from a
			// file with no tags, since both return null.
			private boolean error;

			@Override
			protected TrackInfo doInBackground(Void... params) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// An unreadable path or format surfaces as a RuntimeException, such as
					// IllegalArgumentException, and is caught below.
					retriever.setDataSource(path);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
					// Null is returned only when all three tags are missing. If one tag is
					// present, the other two stay null in the result.
					if (artist == null && album == null && year == null) {
						return null;
					}
					return new TrackInfo(artist, album, year);
				} catch (RuntimeException e) {
					error = true;
					return null;
				} finally {
					// Release sits in finally so the retriever is freed on every path. It declares
					// IOException, so the call needs this catch.
					try {
						retriever.release();
					} catch (IOException e) {
						// Nothing is left to release.
					}
				}
			}

			@Override
			protected void onPostExecute(TrackInfo info) {
				if (error) {
					failed.run();
				} else {
					callback.onTrackInfo(info);
				}
			}
		}.execute();
	}
}

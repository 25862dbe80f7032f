/*
 * Holds a playlist as four parallel track arrays plus scalar settings. It is built through
 * Builder, which appends tracks, or through PlaylistLoader, which reads JSON from a private file
 * and can also write one. The arrays pass by reference from the builder to the playlist, so
 * neither side may change them after build. PlaylistLoader's volatile state lets another thread
 * cancel a read, and the read checks for a cancel before opening the file and again after loading
 * the text.
 */
package com.mideno.girlsgenerationsong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Scanner;

/**
 * A playlist: the files, titles, descriptions and track types of its tracks, in the same order,
 * and its settings.
 */
class Playlist {
	final String id;
	final String name;
	final String[] files;
	final String[] titles;
	final String[] descriptions;
	final String[] trackTypes;
	final String description;
	final String artist;
	final String category;
	final int version;
	final long time;
	final int downloadFrequency;
	final boolean downloadDaily;
	final long totalMemory;

	/**
	 * The arrays are assigned, not copied, so they are shared with the builder that made them.
	 */
	private Playlist(Builder builder) {
		id = builder.id;
		name = builder.name;
		files = builder.files;
		titles = builder.titles;
		descriptions = builder.descriptions;
		trackTypes = builder.trackTypes;
		description = builder.description;
		artist = builder.artist;
		category = builder.category;
		version = builder.version;
		time = builder.time;
		downloadFrequency = builder.downloadFrequency;
		downloadDaily = builder.downloadDaily;
		totalMemory = builder.totalMemory;
	}

	/**
	 * Builds a playlist, appending tracks to the arrays it starts from. It is pending until
	 * addTracks runs, and a cancel marks it cancelled for its caller to check.
	 */
	static class Builder {
		String id;
		String name;
		/**
		 * Empty arrays rather than null, so append and the JSON writer work on a builder with no
		 * tracks.
		 */
		String[] files = new String[0];
		String[] titles = new String[0];
		String[] descriptions = new String[0];
		String[] trackTypes = new String[0];
		String description = "";
		String artist = "";
		String category = "";
		int version;
		long time;
		int downloadFrequency;
		boolean downloadDaily;
		long totalMemory;

		/**
		 * pending turns false on the first addTracks and never goes back. running is true only
		 * while an append is in progress.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Precondition: the four arrays have equal length. Each parallel array grows by its own
		 * argument's length, so unequal inputs put titles out of step with files.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			pending = false;
			running = true;
			this.files = append(this.files, files);
			this.titles = append(this.titles, titles);
			this.descriptions = append(this.descriptions, descriptions);
			this.trackTypes = append(this.trackTypes, trackTypes);
			running = false;
			return this;
		}

		private static String[] append(String[] to, String[] more) {
			// copyOf pads with nulls up to the new length, and arraycopy then fills that tail:
			// appending ["c"] to ["a","b"] gives ["a","b","c"].
			String[] all = Arrays.copyOf(to, to.length + more.length);
			System.arraycopy(more, 0, all, to.length, more.length);
			return all;
		}

		Playlist build() {
			return new Playlist(this);
		}

		/**
		 * Only sets the flag. addTracks and build ignore it, so the caller must check isCancelled
		 * itself.
		 */
		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads a playlist from a file in private storage, or writes one there. The file is JSON and
	 * carries the time it was written as "timestamp". A read stops when state is CANCELLED.
	 */
	static class PlaylistLoader {
		enum LoaderState { READY, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because another thread can set CANCELLED while read runs.
		 */
		volatile LoaderState state = LoaderState.READY;
		/** The time the file read or written was written, in milliseconds. */
		long timestamp;
		private Playlist playlist;

		/** A loader that reads. */
		PlaylistLoader() {
		}

		/** A loader that writes the given playlist. */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file; a file that can't be
		 *             parsed leaves the loader FAILED.
		 */
		void read(Context context, String filename) throws IOException {
			// A loader cancelled before the read starts never opens the file.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.READING;
			String text;
			// An IOException here, including FileNotFoundException, propagates and leaves the
			// state at READING.
			try (InputStream in = context.openFileInput(filename)) {
				// The \A delimiter reads the whole file as one token; an empty file yields "".
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				text = scanner.hasNext() ? scanner.next() : "";
			}
			// A second check after the file I/O, so a cancel that arrived during the read skips
			// parsing.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				// Every key is required: one missing or mistyped key throws JSONException and
				// leaves the loader FAILED, with playlist not set.
				Builder builder = new Builder(json.getString("id"), json.getString("name"));
				builder.files = strings(json.getJSONArray("files"));
				builder.titles = strings(json.getJSONArray("titles"));
				builder.descriptions = strings(json.getJSONArray("descriptions"));
				builder.trackTypes = strings(json.getJSONArray("trackTypes"));
				builder.description = json.getString("description");
				builder.artist = json.getString("artist");
				builder.category = json.getString("category");
				builder.version = json.getInt("version");
				builder.time = json.getLong("time");
				builder.downloadFrequency = json.getInt("downloadFrequency");
				builder.downloadDaily = json.getBoolean("downloadDaily");
				builder.totalMemory = json.getLong("totalMemory");
				timestamp = json.getLong("timestamp");
				playlist = builder.build();
				// A cancel during parsing keeps CANCELLED, but the parsed playlist is still
				// stored.
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.DONE;
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		private static String[] strings(JSONArray array) throws JSONException {
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = array.getString(i);
			}
			return strings;
		}

		void write(Context context, String filename) throws IOException {
			state = LoaderState.WRITING;
			// The timestamp is taken before writing and saved inside the file, so a later read
			// restores the same value.
			timestamp = System.currentTimeMillis();
			String text;
			try {
				text = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("files", new JSONArray(Arrays.asList(playlist.files)))
						.put("titles", new JSONArray(Arrays.asList(playlist.titles)))
						.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
						.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
						.put("description", playlist.description)
						.put("artist", playlist.artist)
						.put("category", playlist.category)
						.put("version", playlist.version)
						.put("time", playlist.time)
						.put("downloadFrequency", playlist.downloadFrequency)
						.put("downloadDaily", playlist.downloadDaily)
						.put("totalMemory", playlist.totalMemory)
						.toString();
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// Written as UTF-8 to match the decoding used in read.
				out.write(text.getBytes("UTF-8"));
			}
			// DONE is reached only after the file has been written. An IOException from the write
			// leaves the state at WRITING.
			state = LoaderState.DONE;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		boolean isReading() {
			return state == LoaderState.READING;
		}

		boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		/** The playlist read, or the one written. */
		Playlist getPlaylist(Context context) {
			return playlist;
		}
	}
}

/*
 * Asks a stream's server for its status page and turns the last field of the page body into a
 * Track. The background work stores the raw HTML and a negative failure code in fields.
 * onPostExecute reads them on the main thread and calls either onTrackLoaded, or onPathFailed
 * followed by the failed runnable. Like any AsyncTask, an instance runs only once.
 */
package com.mideno.girlsgenerationsong;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a stream's Shoutcast server, /7.html, off the main thread. Its body
 * is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On the main thread, the listener gets the track playing, or the page and a failure code, after
 * which failed runs.
 */
final class Downloader extends AsyncTask<String, Void, Track> {

	interface Listener {
		void onTrackLoaded(Track track);

		void onPathFailed(String html, int code);
	}

	/** The server answered with an error page. */
	static final int HTTP_ERROR = -1;
	/** The page could not be fetched; there is no HTML. */
	static final int UNREADABLE = -2;
	/** The page has no song title. */
	static final int NO_SONG_TITLE = -3;

	/**
	 * DOTALL lets the body span several lines. The greedy group runs to the last closing body tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final Listener listener;
	private final Runnable failed;
	/**
	 * Written in doInBackground and read in onPostExecute. AsyncTask orders these two, so no lock
	 * is needed.
	 */
	private String html;
	private int code;

	Downloader(Listener listener, Runnable failed) {
		this.listener = listener;
		this.failed = failed;
	}

	/** @param urls the stream's URL */
	@Override
	protected Track doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// Shoutcast servers send the stream itself, not the page, to other agents.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			// The error stream can be null when there is no body; the HTML then stays empty.
			InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
			html = "";
			if (in != null) {
				// The \A delimiter makes next() return the whole stream as one token.
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				html = scanner.hasNext() ? scanner.next() : "";
				scanner.close();
			}
			if (!ok) {
				code = HTTP_ERROR;
				return null;
			}
			Matcher body = BODY.matcher(html);
			// The limit of 7 keeps commas inside the title in the last field:
			// "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
			String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
			// A 200 page with no body match, or with fewer than seven fields, still ends as
			// NO_SONG_TITLE.
			if (fields.length < 7) {
				code = NO_SONG_TITLE;
				return null;
			}
			return new Track(fields[6]);
		} catch (IOException e) {
			// A null html tells the listener that nothing was read, which differs from the empty
			// string of a page with no body.
			html = null;
			code = UNREADABLE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		if (track != null) {
			listener.onTrackLoaded(track);
		} else {
			// On every failure the listener runs first and then failed.
			listener.onPathFailed(html, code);
			failed.run();
		}
	}
}

/*
 * Streams an HTTP response body into a file on the IntentService worker and reports each phase in
 * local broadcasts that copy the request's extras. Cancellation bypasses the queue. onStartCommand
 * runs on the main thread as each intent arrives and records a cancel time per URI. The worker
 * checks that time before connecting and again after each chunk it reads. A request counts as
 * cancelled when the latest cancel for its URI is at or after the request's own TIMESTAMP, so a
 * later download of the same URI runs normally.
 */
package com.mideno.girlsgenerationsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time. Each broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras, so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT are echoed. A CANCEL takes effect at once on
 * the requests for its URI made before it, running or queued.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.mideno.girlsgenerationsong.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.mideno.girlsgenerationsong.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.mideno.girlsgenerationsong.extra.";

	/** The time of the latest cancel for each URI. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is recorded here, on arrival, so it does not wait in the queue behind the
		// download it targets. Without a TIMESTAMP extra, the arrival time is used.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
					intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel intent is still queued, and onHandleIntent drops it without doing any work.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Catches a request cancelled while it was queued, before any connection is opened or file
		// created.
		if (isCancelled(intent)) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any answer other than 200 becomes an IOException and takes the error path below,
			// which deletes the file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, as an exact string:
			// "text/html; charset=utf-8" matches the entry "text/html".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable type " + type);
			}
			// This is -1 when the server sends no length, and it goes out unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			// FileOutputStream truncates any existing file at TO_PATH.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// A cancel is seen within one 8192-byte read. The stream is closed before the
					// delete, and this path returns before DOWNLOADED is sent.
					if (isCancelled(intent)) {
						out.close();
						file.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					// One PROGRESS broadcast goes out per chunk, carrying the running total. A
					// 20000-byte body read in full buffers reports 8192, 16384, then 20000.
					broadcastManager.sendBroadcast(broadcastIntent("PROGRESS", intent)
							.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
							.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
				}
			}
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			// Removes whatever part was written. ERROR_MESSAGE carries the exception's text, such
			// as the status code and message built above.
			file.delete();
			broadcastManager.sendBroadcast(broadcastIntent("ERROR", intent)
					.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
		}
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		// With >=, a cancel stamped in the same millisecond as the request still cancels it. A
		// request without a TIMESTAMP counts as 0, so any recorded cancel stops it. Entries are
		// never removed, so a cancel keeps applying to older-stamped requests for as long as this
		// service instance lives.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
	}

	/**
	 * Copying every request extra lets receivers match each broadcast to its request.
	 */
	private Intent broadcastIntent(String name, Intent request) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(String name, Intent request) {
		broadcastManager.sendBroadcast(broadcastIntent(name, request));
	}
}

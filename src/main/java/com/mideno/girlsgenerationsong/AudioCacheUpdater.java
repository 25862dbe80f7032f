/*
 * Finishes a download's bookkeeping in the map named by the request, which need not be the map in
 * current use. It marks the key as downloaded, sets its status to DOWNLOADED (the map's listener
 * hears this only if the status changed), and writes that map to its private file. The outcome is
 * a local broadcast that copies every request extra.
 */
package com.mideno.girlsgenerationsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records the download of KEY in the cache map registered under
 * AUDIO_CACHE_FILENAME and saves that map to its file, then broadcasts SAVED, or ERROR when there
 * is no such map or the file can't be written. The broadcast carries the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Which map gets updated comes from the request's extra, not from any current-file state.
		String filename = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.KEY");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			// Both the flag and the status are set before the write so that the saved file records
			// the finished download. Both calls create the entry if the key was not tracked.
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// MODE_PRIVATE replaces the file's previous contents.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mideno.girlsgenerationsong.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras(intent) copies all of the request's extras, so receivers get back KEY, PATH
		// and the autoplay data unchanged.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

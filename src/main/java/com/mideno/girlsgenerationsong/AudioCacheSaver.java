/*
 * Serializes the in-memory cache map registered under a filename into the private file of the same
 * name, replacing that file's contents. Requests are handled one at a time on the IntentService
 * worker. Each request reports SAVED or ERROR in a local broadcast that carries the filename.
 */
package com.mideno.girlsgenerationsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in private storage, then broadcasts
 * SAVED, or ERROR when there is no such map or the file can't be written. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A service started in the foreground must call startForeground promptly, so this is done
		// on creation, before any request runs, under the audio download notification id and the
		// audio_cache channel.
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FILENAME");
		// Null when nothing is registered under the filename; the result then stays ERROR and no
		// file is touched.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			// MODE_PRIVATE truncates an existing file, so a failed write can leave it partly
			// written.
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mideno.girlsgenerationsong.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mideno.girlsgenerationsong.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

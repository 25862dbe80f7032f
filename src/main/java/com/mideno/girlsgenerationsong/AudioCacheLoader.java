/*
 * Reads a saved cache map from app-private storage on the IntentService worker thread and hands it
 * to AudioCacheService's static registry under the same filename. Each request ends in one local
 * broadcast whose action suffix gives the outcome. The broadcast carries the filename, and the
 * MERGE_AND_DELETE flag passes through unchanged, so the receiver decides what to do with the
 * loaded map.
 */
package com.mideno.girlsgenerationsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map of the file FILENAME from private storage and registers it under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mideno.girlsgenerationsong.extra.FILENAME");
		String result;
		// Try-with-resources closes the stream on every outcome. A missing file raises
		// FileNotFoundException, which is caught first because it is a subclass of IOException.
		try (InputStream in = openFileInput(filename)) {
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(in));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mideno.girlsgenerationsong.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mideno.girlsgenerationsong.extra.FILENAME", filename);
		// A request without the flag echoes false.
		broadcast.putExtra("com.mideno.girlsgenerationsong.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mideno.girlsgenerationsong.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}

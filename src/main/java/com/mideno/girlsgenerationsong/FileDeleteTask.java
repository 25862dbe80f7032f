/*
 * Runs File.delete on the first path off the main thread and passes the result to the listener on
 * the main thread. False covers both a missing file and a failed delete.
 */
package com.mideno.girlsgenerationsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; any further paths are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onResult(result);
	}
}

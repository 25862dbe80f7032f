/*
 * Callback that FileDeleteTask calls with the boolean returned by File.delete.
 */
package com.mideno.girlsgenerationsong;

/**
 * Told, on the main thread, whether a file was deleted.
 */
interface DeleteResultListener {
	void onResult(boolean result);
}

/*
 * Tells whether a download may start; the check always returns true.
 */
package com.mideno.girlsgenerationsong;

/**
 * The connection preferences of the audio cache. No setting limits downloads, so they are allowed.
 */
final class ConnectionPrefs {

	static boolean isDownloadAllowed() {
		return true;
	}
}

/*
 * The success half of TrackInfo.load; the failure half is the Runnable passed beside it.
 */
package com.mideno.girlsgenerationsong;

/**
 * Gets the tags read from a track's file, on the main thread; null when the file has none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}

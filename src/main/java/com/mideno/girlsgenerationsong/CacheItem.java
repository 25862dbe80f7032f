/*
 * Serializable state of one cache entry. The fields are volatile because IntentService workers
 * write them while other threads read them through AudioCacheMap.
 */
package com.mideno.girlsgenerationsong;

import java.io.Serializable;

/**
 * One entry of the audio cache: its status, whether its file was downloaded, and the download's
 * progress.
 */
class CacheItem implements Serializable {

	enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	volatile CacheStatus status = CacheStatus.READY;
	volatile boolean downloaded;
	volatile int progress;
	/** The temporary path recorded while a download is pending. */
	volatile String pendingPath;

	/** A new item: READY, not downloaded. */
	static CacheItem empty() {
		return new CacheItem();
	}
}

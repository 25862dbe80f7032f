/*
 * AudioCacheMap calls this only on a real status change, with the entry's URL as the key.
 */
package com.mideno.girlsgenerationsong;

/**
 * Told when the status of an audio cache entry changes.
 */
interface StatusListener {
	void setStatus(String key, CacheItem.CacheStatus status);
}

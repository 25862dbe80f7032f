/*
 * Declares the calls screens make on the bound cache: picking the map file, queuing a download,
 * and asking whether a URL is cached and where its file is.
 */
package com.mideno.girlsgenerationsong;

/**
 * What the screens call on the bound audio cache.
 */
interface AudioCacheApi {
	void setCurrentFile(String filename);

	boolean queueDownload(String url);

	boolean isCached(String url);

	String getCachePath(String url);
}

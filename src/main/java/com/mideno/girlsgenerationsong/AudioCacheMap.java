/*
 * Tracks the state of each cached URL in a concurrent map, and serializes the whole map so it can
 * be stored in and restored from a private file. Each URL maps to one file in a flat folder on
 * external storage, with a ".part" sibling for a download in progress. The mutators create an
 * entry on first use. Only a real status change is passed to statusCallback. The callbacks are
 * transient, so a map read back through readFrom has none until they are set again.
 */
package com.mideno.girlsgenerationsong;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by URL. Each URL's file is kept in the cache folder on external
 * storage. A status change is passed on to statusCallback.
 */
class AudioCacheMap implements Serializable {

	interface DeleteCallback {
		void onDeleteResult(String from_uri, String to_path, boolean result);
	}

	/** A shared map with no entries. */
	static final AudioCacheMap emptyMap = new AudioCacheMap(null);

	/**
	 * Concurrent because services update entries on worker threads while callers read them on
	 * other threads.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Transient fields are skipped by serialization and come back null after readFrom.
	 */
	transient DeleteCallback deleteCallback;
	transient StatusListener statusCallback;

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	String cacheDir() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mideno.girlsgenerationsong/cache/audio").getPath();
	}

	/** The file that holds the URL's audio once downloaded. */
	String getPath(String url) {
		// Uri.encode also escapes ':' and '/', so every URL becomes a single file name directly
		// under cacheDir and no subfolders appear.
		return new File(cacheDir(), Uri.encode(url)).getPath();
	}

	String tempPathFor(String url) {
		return getPath(url) + ".part";
	}

	boolean isTracked(String url) {
		return url != null && items.containsKey(url);
	}

	boolean isCached(String url) {
		// An untracked or null URL gets a fresh empty item, so the answer is false rather than an
		// exception.
		return getItem(url).downloaded;
	}

	/** The URL's entry, or an empty one when it is not tracked. */
	CacheItem getItem(String url) {
		// The null check is needed because the concurrent map rejects null keys.
		CacheItem item = url != null ? items.get(url) : null;
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.CacheStatus getStatus(String url) {
		return getItem(url).status;
	}

	private CacheItem track(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = CacheItem.empty();
			items.put(url, item);
		}
		return item;
	}

	void setStatus(String url, CacheItem.CacheStatus status) {
		CacheItem item = track(url);
		// Setting the same status twice leaves the listener silent, so listeners see only
		// transitions.
		if (item.status != status) {
			item.status = status;
			if (statusCallback != null) {
				statusCallback.setStatus(url, status);
			}
		}
	}

	void setDownloaded(String url, boolean downloaded) {
		track(url).downloaded = downloaded;
	}

	void setProgress(String url, int progressPercent) {
		track(url).progress = progressPercent;
	}

	void setPendingPath(String url, String path) {
		track(url).pendingPath = path;
	}

	/** Takes the other map's entries, which replace this map's entries for the same URLs. */
	void mergeFrom(AudioCacheMap other) {
		// Map.putAll copies references, so both maps then share the same CacheItem objects for
		// those URLs.
		items.putAll(other.items);
	}

	/**
	 * The caller owns and closes the stream. The flush is needed because ObjectOutputStream
	 * buffers its output.
	 */
	void writeTo(OutputStream out) throws IOException {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		objects.writeObject(this);
		objects.flush();
	}

	static AudioCacheMap readFrom(InputStream in) throws IOException {
		try {
			// A ClassCastException means the stream held some other serialized type, and it is
			// reported as an IOException like a class that can't be found.
			return (AudioCacheMap) new ObjectInputStream(in).readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}
}

/*
 * Robolectric tests that drive AudioCacheService through start intents and its bound methods,
 * against a JDK HttpServer on a free localhost port. A receiver registered for the cache's
 * broadcasts and for FileDownloader's PROGRESS collects every intent in order. Each test clears
 * that list, starts work, then uses Host to advance until the expected broadcast or state appears.
 * The tests cover a first and a repeated download, refusal of an HTML page, cancelling, deleting,
 * and saving, loading and merging maps across switches of the current file.
 */
package com.mideno.girlsgenerationsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService as the screens use it, with the services it starts and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.mideno.girlsgenerationsong.extra.";
	private static final String ACTION = "com.mideno.girlsgenerationsong.AudioCache.action.";
	private static final String BROADCAST = "com.mideno.girlsgenerationsong.AudioCache.broadcast.";
	/**
	 * The body of every non-HTML path. Cached files are compared to it byte for byte, and its 14
	 * bytes are the final expected progress.
	 */
	static final byte[] AUDIO = "ID3 some audio".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private AudioCacheService cache;
	private Notification progress;

	/** Serves audio files under /audio/, after a delay under /slow/, and an HTML page. */
	static HttpServer serve() throws Exception {
		// Port 0 lets the system choose a free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			// The delay keeps a slow download in progress long enough for a cancel to reach it.
			if (path.startsWith("/slow/")) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
			}
			// HTML paths get a text/html content type, so the cache can refuse them as not audio.
			byte[] body = html ? "<html><body>not audio</body></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
			// A fixed length sends a Content-Length header, so the downloader knows the total.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Before
	public void start() throws Exception {
		server = serve();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		// Every cache broadcast the tests await, collected in the order they arrive.
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE" }) {
			filter.addAction(BROADCAST + name);
		}
		// PROGRESS comes from FileDownloader itself, not from the cache, and is used only to
		// capture the notification.
		filter.addAction("com.mideno.girlsgenerationsong.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if (intent.getAction().endsWith("PROGRESS")) {
					// The service, registered first, has posted the progress notification
					NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
					// Overwritten on each PROGRESS, so after a download it holds the notification
					// as of the last chunk.
					progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				}
			}
		}, filter);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Returns the first matching broadcast since the last clear, or null.
	 */
	private Intent received(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + name)) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String name) throws Exception {
		host.runUntil(() -> received(name) != null);
		return received(name);
	}

	private void download(String url) throws Exception {
		// Clearing first means that later lookups see only this request's broadcasts.
		broadcasts.clear();
		// Starts the service with a DOWNLOAD intent, as a screen would, rather than through a
		// bound call.
		app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
	}

	@Test
	public void downloadsIntoTheCacheOnceAndRefusesAPage() throws Exception {
		String url = url(server, "/audio/song.mp3");
		download(url);
		assertEquals(url, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertNotNull(received("DOWNLOADING"));
		assertArrayEquals(AUDIO, Files.readAllBytes(Paths.get(cache.getCachePath(url))));
		assertTrue(cache.isCached(url));
		assertTrue(cache.isTracked(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
		// The progress notification ends at the full byte count of AUDIO.
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

		// A second request for a cached URL must answer ALREADY_IN_CACHE and leave the foreground
		// state.
		download(url);
		assertEquals(url, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(cache).isForegroundStopped());

		String page = url(server, "/page.html");
		download(page);
		// The ERROR broadcast's FILE extra is expected to name the refused type, and the entry
		// ends as ERROR and not cached.
		assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
		assertFalse(cache.isCached(page));
	}

	@Test
	public void cancelsAQueuedDownload() throws Exception {
		String url = url(server, "/slow/song.mp3");
		// Queuing returns true and marks the entry QUEUED at once, before any download runs.
		assertTrue(cache.queueDownload(url));
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(url).status);
		cache.cancelDownload(url);
		// Waits on the entry's status rather than on a broadcast name. The last broadcast received
		// must then carry STATUS CANCELLED.
		host.runUntil(() -> cache.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
		assertEquals("CANCELLED", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
		assertFalse(cache.isCached(url));
	}

	@Test
	public void deletesACachedFile() throws Exception {
		String url = url(server, "/audio/deleted.mp3");
		download(url);
		await("DOWNLOADED");
		// A DELETE intent must remove the file, report its path as TO_PATH, and reset the entry to
		// READY and not cached.
		app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
		assertEquals(cache.getCachePath(url), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(Files.exists(Paths.get(cache.getCachePath(url))));
		assertFalse(cache.isCached(url));
		assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(url).status);
	}

	@Test
	public void savesTheMapOfTheFileLeftAndLoadsItBackAndMergesAnother() throws Exception {
		cache.setCurrentFile("first");
		await("ERROR"); // no file yet
		String url = url(server, "/audio/first.mp3");
		download(url);
		await("DOWNLOADED");
		// Switching files must save the old map under its own name, and the map now in use knows
		// nothing of the URL.
		cache.setCurrentFile("second");
		assertEquals("first", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(cache.isCached(url));

		// With null registered under "first", switching back can only recover the URL from the
		// saved file, which the LOADED broadcast and isCached then confirm.
		AudioCacheService.registerCacheMap("first", null);
		broadcasts.clear();
		cache.setCurrentFile("first");
		assertEquals("first", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(cache.isCached(url));

		// Writes a map file directly, in the same serialized form the loader reads.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setDownloaded("http://localhost/other.mp3", true);
		try (OutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE)) {
			other.writeTo(out);
		}
		broadcasts.clear();
		// requestLoad on another file must merge its entries into the current map and then delete
		// that file, keeping the current map's own URL cached as well.
		cache.requestLoad("other");
		assertEquals("other", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		host.runUntil(() -> !app.getFileStreamPath("other").exists());
		assertTrue(cache.isCached("http://localhost/other.mp3"));
		assertTrue(cache.isCached(url));
		// The test also expects the service to have set the notfound_other preference to true.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
	}

	@Test
	public void keepsTheDownloadsOfTheMapInUseWhenTheFirstFileIsSet() throws Exception {
		String url = url(server, "/audio/before.mp3");
		// Queued before any file is set, so setting the first file must not drop the pending
		// download.
		assertTrue(cache.queueDownload(url));
		cache.setCurrentFile("set");
		assertEquals(url, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(cache.isCached(url));
	}

	@Test
	public void recordsADownloadFinishedUnderAnotherFileInThatFilesMap() throws Exception {
		cache.setCurrentFile("started");
		await("ERROR");
		String url = url(server, "/audio/later.mp3");
		assertTrue(cache.queueDownload(url));
		cache.setCurrentFile("later");
		// Cleared after the switch, so the await below finds this download's DOWNLOADED and not
		// earlier broadcasts.
		broadcasts.clear();
		assertEquals(url, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The finished download is recorded in the "started" map on disk, not in the map now in
		// use.
		assertFalse(cache.isCached(url));
		try (InputStream in = new FileInputStream(app.getFileStreamPath("started"))) {
			assertTrue(AudioCacheMap.readFrom(in).isCached(url));
		}
	}

	@Test
	public void savesOnlyIfChangedWhenAskedTo() throws Exception {
		cache.setCurrentFile("changes");
		await("ERROR");
		Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		app.startService(save);
		// Steps twice instead of awaiting, because the expected outcome is that no SAVED arrives.
		host.step();
		host.step();
		assertNull(received("SAVED"));
		assertFalse(app.getFileStreamPath("changes").exists());

		// A status change on the current map counts as a change, so the same save request now
		// writes the file.
		cache.setStatus("http://localhost/changed.mp3", CacheItem.CacheStatus.QUEUED);
		app.startService(save);
		assertEquals("changes", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
	}
}

/*
 * Starts each of the three activities through Robolectric, with Host binding AudioCacheService and
 * running the services it starts. The tests check what the playlist list shows and what the track
 * info dialog holds. A local HTTP server on a free port answers "/7.html" with statusPage and
 * every other path with AudioCacheServiceTest.AUDIO, so stream titles and downloads come from the
 * test itself. start() waits for the list's adapter, tap() waits for a dialog other than a
 * progress dialog, or for a toast. startOnServedPlaylist() writes the playlist file first, under
 * the name the screen saves to.
 */
package com.mideno.girlsgenerationsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the three screens, started as the app's start with the services it starts and binds. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio421130" }, { "Audio421152" }, { "Audio421194" } });
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private HttpServer server;
	/**
	 * Stays null until a test sets it, so it must be set before a stream is tapped.
	 */
	private String statusPage;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void serve() throws Exception {
		// Bound before any screen starts, so the screen's bindService gets this instance's binder
		// and Host skips its bind intent.
		host.bind(AudioCacheService.class);
		// Port 0 lets the system pick a free port, and url() reads back the one chosen.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Only the exact path "/7.html" gets the page; "/stream" and every other path get the
			// audio bytes.
			boolean page = exchange.getRequestURI().getPath().equals("/7.html");
			byte[] body = page ? statusPage.getBytes() : AudioCacheServiceTest.AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		// Stops at once, with no grace period for open exchanges.
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/** Starts the screen and waits until it lists its playlist. */
	private Activity start() throws Exception {
		Class<? extends Activity> type = Class.forName("com.mideno.girlsgenerationsong." + screen).asSubclass(Activity.class);
		// setup() runs the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(type).setup().get();
		// The adapter is set once the playlist has been listed, which may take several Host steps.
		host.runUntil(() -> list(activity).getAdapter() != null);
		return activity;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.playlist);
	}

	private static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			titles.add((String) list(activity).getAdapter().getItem(i));
		}
		return titles;
	}

	/** Starts the screen on a playlist of a stream, a file and another track at the local server. */
	private Activity startOnServedPlaylist() throws Exception {
		Playlist playlist = new Playlist.Builder("served", "Served").addTracks(
				new String[] { url("/stream"), url("/song.mp3"), url("/other.mp3") },
				new String[] { "Radio", "Song", "Other" },
				new String[] { "A stream", "A song", "Another song" },
				new String[] { "stream", "file", "file" }).build();
		new Playlist.PlaylistLoader(playlist).write(app, screen + ".playlist");
		return start();
	}

	/** Taps the item and waits for the track info in dialog 2, or for no dialog. */
	private Dialog tap(Activity activity, int position, boolean dialog) throws Exception {
		// Both are reset so a dialog or toast left from an earlier tap cannot end the wait.
		ShadowDialog.reset();
		ShadowToast.reset();
		shadowOf(list(activity)).performItemClick(position);
		// A ProgressDialog does not count, so a progress dialog shown while the info loads does
		// not end the wait.
		host.runUntil(() -> dialog ? ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				: ShadowToast.getLatestToast() != null);
		// When no dialog was expected, this may still return null.
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheSampleTracksThenThePlaylistItSaved() throws Exception {
		List<String> samples = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
		assertEquals(samples, titles(start()));
		// The first start saves in the background; the wait ends when the stored status reads
		// SAVED.
		host.runUntil(() -> "SAVED".equals(app.getSharedPreferences("com.mideno.girlsgenerationsong." + screen + ".PlaylistManager", 0)
				.getString("STATUS", "")));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(app, screen + ".playlist");
		assertEquals(samples, Arrays.asList(loader.getPlaylist(app).titles));
		// Clearing the static playlist makes the second start list what it loads from the saved
		// file.
		AudioService.playlist = null;
		assertEquals(samples, titles(start()));
		assertEquals(samples, Arrays.asList(AudioService.playlist.titles));
	}

	@Test
	public void showsTheStreamsTitleOrToastsWhenItsPageFails() throws Exception {
		Activity activity = startOnServedPlaylist();
		// The assertions below expect the dialog to show the last comma-separated field of this
		// body.
		statusPage = "<html><body>1,1,1,100,1,128,Artist - Playing Song</body></html>";
		Dialog info = tap(activity, 0, true);
		assertEquals("Radio", text(info, R.id.track_title));
		assertEquals("Artist - Playing Song", text(info, R.id.track_shoutcast));

		statusPage = "<html><body>no title</body></html>";
		tap(activity, 0, false);
		// A page without a title is expected to be kept in the activity's lastBadHtml field, read
		// here by reflection.
		assertEquals(statusPage, activity.getClass().getDeclaredField("lastBadHtml").get(activity));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsOnALongTapAndShowsTheDownloadedFilesTags() throws Exception {
		Activity activity = startOnServedPlaylist();
		AudioCacheService cache = host.service(AudioCacheService.class);
		ListView list = list(activity);
		// The listener is called directly with a null view; position 1 is the "/song.mp3" track.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
		host.runUntil(() -> cache.isCached(url("/song.mp3")));
		String path = cache.getCachePath(url("/song.mp3"));
		// The metadata is keyed by the cached file's path, so it can only be added after the
		// download, and must be added before the tap that reads it.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2007");

		Dialog info = tap(activity, 1, true);
		assertEquals("Song", text(info, R.id.track_title));
		assertEquals("Artist", text(info, R.id.track_artist));
		assertEquals("Album", text(info, R.id.track_album));
		assertEquals("2007", text(info, R.id.track_year));
	}

	@Test
	public void showsTheTitleAndDescriptionOfAnotherTrack() throws Exception {
		Activity activity = startOnServedPlaylist();
		Dialog info = tap(activity, 2, true);
		assertEquals("Other", text(info, R.id.track_title));
		assertEquals("Another song", text(info, R.id.track_description));
		// This track was never downloaded, so there are no tags and the artist shows as empty.
		assertEquals("", text(info, R.id.track_artist));
		assertEquals("Other", ((TextView) activity.findViewById(R.id.track_info_panel)).getText().toString());
	}
}

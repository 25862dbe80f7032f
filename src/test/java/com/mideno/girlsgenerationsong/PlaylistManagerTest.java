/*
 * Drives each screen's playlist manager through reflection, because the class is reached by name
 * from the parameter and its helpers are static. listen() registers a local receiver for the
 * manager's five broadcast actions and clears its current playlist; call() invokes a static method
 * by name and argument count; run() starts an intent, lets Host deliver it and returns the
 * broadcast it waited for. The tests cover load outcomes, expand-and-save, save, cancel, and
 * status helpers backed by SharedPreferences. The Host field is built before listen() runs, so the
 * receiver lands on a fresh LocalBroadcastManager.
 */
package com.mideno.girlsgenerationsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the three playlist services, started with intents as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share this fixed prefix across all three managers, while the action prefix comes
	 * from each manager's getActionPrefix.
	 */
	private static final String EXTRA = "com.mideno.girlsgenerationsong.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each name becomes both the manager class name, with "_PlaylistManager" appended, and
		// part of the preference file name.
		return Arrays.asList(new Object[][] { { "Audio421130" }, { "Audio421152" }, { "Audio421194" } });
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Every broadcast received, in arrival order; run() empties it before each start.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Class<?> manager;

	public PlaylistManagerTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void listen() throws Exception {
		manager = Class.forName("com.mideno.girlsgenerationsong." + screen + "_PlaylistManager");
		IntentFilter filter = new IntentFilter();
		// Each action is the manager's prefix, then "broadcast.", then the name.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		// An intent filter rejects an intent carrying any category it does not list, so this lets
		// broadcasts that carry the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The current playlist is static state, so it is reset here to keep a playlist from an
		// earlier test out of this one.
		call("setCurrentPlaylist", (Playlist) null);
	}

	private Object call(String name, Object... args) throws Exception {
		// The first declared method with the name and argument count wins, and argument types are
		// not checked. A null receiver means only static methods work.
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private String prefix() throws Exception {
		return (String) call("getActionPrefix");
	}

	private PlaylistStatus status() throws Exception {
		// Audio421152 names this helper readStatus; the other two name it getStatus.
		return (PlaylistStatus) call(screen.equals("Audio421152") ? "readStatus" : "getStatus", app);
	}

	private Intent intent(String action) throws Exception {
		// The explicit component sends the intent to the manager class, which is how Host's step
		// finds the service to run.
		return new Intent(prefix() + "action." + action, null, app, manager);
	}

	/** Starts the intent and returns the broadcast that ends it. */
	private Intent run(Intent intent, String broadcast) throws Exception {
		// Emptied first so a broadcast left from the previous run cannot end this wait.
		broadcasts.clear();
		app.startService(intent);
		// Matching by suffix ignores the prefix, and "PLAYLIST_NOT_LOADED" does not end with
		// "PLAYLIST_LOADED", so the two stay apart.
		host.runUntil(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith(broadcast)));
		// The wait ended only once a match existed, so get() always finds one here.
		return broadcasts.stream().filter(b -> b.getAction().endsWith(broadcast)).findFirst().get();
	}

	private static Playlist playlist() {
		Playlist.Builder builder = new Playlist.Builder("id", "name");
		builder.description = "description";
		builder.artist = "artist";
		builder.category = "category";
		// Every field gets a distinct non-default value, so the field-by-field round trip in the
		// expand test notices any field that is lost.
		builder.version = 2;
		builder.time = 3;
		builder.downloadFrequency = 4;
		builder.downloadDaily = true;
		builder.totalMemory = 5;
		// One track, given as four parallel one-element arrays.
		return builder.addTracks(new String[] { "f" }, new String[] { "t" }, new String[] { "d" }, new String[] { "file" }).build();
	}

	@Test
	public void loadsAFreshFileAndReportsStaleMissingAndUnnamedOnes() throws Exception {
		// Written straight to app storage, bypassing the service.
		new Playlist.PlaylistLoader(playlist()).write(app, "fresh");
		// Audio421152 names the intent factory newLoadIntent; the others name it createLoadIntent.
		Intent loaded = run((Intent) call(screen.equals("Audio421152") ? "newLoadIntent" : "createLoadIntent", app, "fresh"),
				"PLAYLIST_LOADED");
		assertEquals("id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertArrayEquals(new String[] { "t" }, ((Playlist) call("getCurrentPlaylist")).titles);

		// Written 25 hours ago, older than the one-day default
		File file = app.getFileStreamPath("fresh");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
		// Only the first "timestamp" number is replaced. 25 × 60 × 60 × 1000 = 90,000,000 ms, one
		// hour past a day.
		Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAgo).getBytes(StandardCharsets.UTF_8));
		Intent stale = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "fresh"), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		Intent missing = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing"), "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
		// An empty file name ends with an ERROR broadcast, not PLAYLIST_NOT_LOADED as a missing
		// file does.
		Intent unnamed = run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR");
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));

		// Non-JSON content makes the load fail while the file still exists.
		Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
		Intent unreadable = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "fresh"), "PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandsFromArraysAndSavesAFileThatLoadsBack() throws Exception {
		Intent expand = intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// listen() left no current playlist, and expanding without one fails with ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", run(expand, "ERROR").getStringExtra(EXTRA + "STATUS"));

		call("setCurrentPlaylist", playlist());
		run(expand, "PLAYLIST_SAVED");
		// The first broadcast after the clear is the expansion, so it arrives before the save's.
		assertTrue(broadcasts.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		// The titles from the resource array are expected as the last three titles, after the one
		// track the current playlist already had.
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)),
				Arrays.asList(expanded.titles).subList(expanded.titles.length - 3, expanded.titles.length));
		// The expanded playlist must be the very object held in AudioService's static field, not a
		// copy.
		assertSame(expanded, AudioService.playlist);

		call("setCurrentPlaylist", (Playlist) null);
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "expanded"), "PLAYLIST_LOADED");
		Playlist loaded = (Playlist) call("getCurrentPlaylist");
		// The loop walks every declared field, so a field added to Playlist is checked without
		// editing the test. Arrays are compared by element and everything else by equals.
		for (java.lang.reflect.Field field : Playlist.class.getDeclaredFields()) {
			if (field.getType().isArray()) {
				assertArrayEquals(field.getName(), (Object[]) field.get(expanded), (Object[]) field.get(loaded));
			} else {
				assertEquals(field.getName(), field.get(expanded), field.get(loaded));
			}
		}
	}

	@Test
	public void savesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception {
		// With no current playlist, a save fails with ERROR_SAVING.
		assertEquals("ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"), "ERROR")
				.getStringExtra(EXTRA + "STATUS"));
		call("setCurrentPlaylist", playlist());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"), "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
		// A separate loader reads the file back, independent of the service.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(app, "saved");
		assertEquals("name", loader.getPlaylist(app).name);
	}

	@Test
	public void aCancelEndsTheLoadOfThatInstance() throws Exception {
		new Playlist.PlaylistLoader(playlist()).write(app, "cancelled");
		// Only queued here; run() then starts the LOAD, and Host delivers both, CANCEL first, so
		// the load sees the cancel.
		app.startService(intent("CANCEL"));
		Intent error = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "cancelled"), "ERROR");
		assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// A cancelled load leaves no current playlist.
		assertNull(call("getCurrentPlaylist"));
	}

	@Test
	public void theStatusHelpersReadTheStoredStatus() throws Exception {
		// Each screen has its own preference file, and the status is stored under "STATUS" as the
		// enum's name.
		String prefs = "com.mideno.girlsgenerationsong." + screen + ".PlaylistManager";
		for (PlaylistStatus stored : new PlaylistStatus[] { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.FRESH }) {
			// commit() writes synchronously, so the read just below sees the new value.
			app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
			assertEquals(stored, status());
			ContextWrapper context = app;
			// FRESH is included so each helper is also seen to return false.
			assertEquals(stored == PlaylistStatus.EXPANDING, call("isExpanding", context));
			assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING, call("isLoadingOrExpanding", context));
			assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING, call("isSavingOrExpanding", context));
		}
	}
}

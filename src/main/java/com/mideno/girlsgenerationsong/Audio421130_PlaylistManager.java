package com.mideno.girlsgenerationsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <li><code>load</code> -
 *       reads a playlist file from private storage into memory and makes it the current playlist.
 * <li><code>expand</code> -
 *       expands the current playlist with tracks from resource arrays.
 * <li><code>save</code> -
 *       writes the current playlist to private storage.
 */
public class Audio421130_PlaylistManager extends IntentService {

	// Actions the IntentService can perform
	private static final String ACTION_LOAD = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.action.SAVE";
	/**
	 * Cancel takes effect in onStartCommand, on the main thread, ahead of intents still queued for
	 * the worker thread.
	 */
	private static final String ACTION_CANCEL = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.action.CANCEL";

	// Parameters for creating an intent
	private static final String EXTRA_FILENAME = "com.mideno.girlsgenerationsong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mideno.girlsgenerationsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mideno.girlsgenerationsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mideno.girlsgenerationsong.PlaylistManager.extra.STATUS";

	// Actions of the broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcaster;

	/**
	 * setStatus mirrors this into shared preferences so the static helpers can read it without the
	 * service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel intent sets this, and nothing in this class resets it for the life of the
	 * instance.
	 */
	private volatile boolean cancelled;

	// Keeps a reference to a playlist loader
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Keeps a reference to a playlist expander
	private volatile Playlist.Builder playlistExpander;

	// Keeps a reference to the current playlist
	private static Playlist currentPlaylist;

	public Audio421130_PlaylistManager() {
		super("Audio421130_PlaylistManager");
	}

	/**
	 * Handles an intent in a background thread.
	 * Loads, expands or saves the playlist.
	 *
	 * @param intent action (<code>LOAD, EXPAND or SAVE</code>) specifying work to do in a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of 0 or less loads the playlist regardless of its age
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends in ERROR_LOADING and an error broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after the read, so a playlist that was read is still
					// discarded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Use the current playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null playlist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Use the current playlist
				Playlist toExpand = currentPlaylist;
				Playlist expanded = null;
				if (null != toExpand) {
					// Try to append new music files to the current playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The filename can be specified; needed if we are to save the expanded playlist
					String saveAfterExpandFilename = intent.getStringExtra(EXTRA_FILENAME);
					// We can elect to save the file after expanding it
					boolean saveAfterExpanding = !"".equals(saveAfterExpandFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.Builder(toExpand.id, toExpand.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's arrays and
								// appends the resource tracks to them.
								playlistExpander.files = toExpand.files;
								playlistExpander.descriptions = toExpand.descriptions;
								playlistExpander.titles = toExpand.titles;
								playlistExpander.trackTypes = toExpand.trackTypes;
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancellation during addTracks overrides a playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded one becomes current only in broadcastExpanded.
						AudioService.onPlaylistExpanded(expanded);
						broadcastExpanded(expanded);
						if (saveAfterExpanding) {
							// Saving follows the broadcast, so receivers see EXPANDED before the
							// status moves to SAVING.
							savePlaylist(expanded, saveAfterExpandFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, toExpand.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/*
	 * Handler for a start command
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Flags loader and expander so work already running stops. The cancel intent still
			// reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isReading()
                    || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an intent for this service to perform action Load on the given file,
	 * regardless of the age of the file.
	 *
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio421130_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the specified playlist from storage into memory.
	 *
	 * @param filename
	 * @param maxAgeMilliSecs; playlist will be loaded regardless of age if maxAgeMilliSecs <= 0.
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before reading, so the read itself adds nothing to the age.
				long timeNow = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (playlistLoader.isCancelled()) {
					// Cancelled
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = timeNow - playlistLoader.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: with a one-day limit, a file written 25 hours ago is STALE and null
					// is returned.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// onHandleIntent then sends a not-loaded broadcast carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Try to save the playlist to storage
		boolean ok = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader, so onDestroy sees the writer, and the SAVING status
			// keeps it from being cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status of the playlist manager from the shared preferences.
	 *
	 * @param contextWrapper the context used to read the shared preferences
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.mideno.girlsgenerationsong.Audio421130.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Prefix for actions, when preparing broadcast Intents
	 * @return
	 */
	public static String getActionPrefix() {
		return "com.mideno.girlsgenerationsong.Audio421130.PlaylistManager.";
	}

	/**
	 * Makes the given playlist the current one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio421130_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Finds out if the playlist manager is currently expanding the previously loaded playlist.
	 * @param contextWrapper the context used to read the shared preferences
	 * @return whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These helpers read the last status written, which persists in preferences across service
		// instances.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Finds out if the playlist manager is currently loading or expanding a playlist.
	 * @param contextWrapper the context used to read the shared preferences
	 * @return whether a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Finds out if the playlist manager is currently saving or expanding the playlist.
	 * @param contextWrapper the context used to read the shared preferences
	 * @return whether a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Find out which playlist is the current one
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio421130_PlaylistManager.currentPlaylist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Update shared preference for looking up later.
		SharedPreferences settings = getSharedPreferences(
				"com.mideno.girlsgenerationsong.Audio421130.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast a message saying that the playlist was loaded and is now ready in
	 * memory for further use. The playlist's id is included in the extra
	 * parameters, so that the calling activity can find the playlist by id.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Make it the current playlist
			Audio421130_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING after a
		// failed read.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcast a message saying that the playlist has been expanded and is now ready in
	 * memory for further use. The playlist's id is included in the extra
	 * parameters, so that the calling activity can find the playlist by id.
	 */
	private void broadcastExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Make it the current playlist
			Audio421130_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

}

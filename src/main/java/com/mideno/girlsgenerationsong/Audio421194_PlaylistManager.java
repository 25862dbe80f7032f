/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action. The load and expand
 * branches store their result in the static currentPlaylist, which expand and save then read, so a
 * load (or setCurrentPlaylist) has to come before either of them. Every status change goes through
 * setStatus, which also persists it to SharedPreferences so other components can query it through
 * the static getStatus helpers. A cancel request is caught in onStartCommand on the main thread
 * and flags the loader and builder that the worker thread checks.
 */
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

public class Audio421194_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for every action and broadcast name, exposed through getActionPrefix; the
	 * extra keys below use their own prefix.
	 */
	protected static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mideno.girlsgenerationsong.Audio421194.PlaylistManager.";

	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = "com.mideno.girlsgenerationsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mideno.girlsgenerationsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mideno.girlsgenerationsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mideno.girlsgenerationsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mideno.girlsgenerationsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * One day.
	 */
	private static final long DEFAULT_MAX_AGE_OF_ONLINE_PLAYLIST_MILLISECS = DateUtils.DAY_IN_MILLIS;

	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change this
	 * loader's state while the worker thread is reading it.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Volatile for the same reason as store: the main thread may cancel this builder while the
	 * worker thread is expanding.
	 */
	private volatile Playlist.Builder expander;

	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast report
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio421194_PlaylistManager() {
		super("Audio421194_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, whereas a load intent
	 * without the extra falls back to the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio421194_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the playlist only when the read succeeded and the file is fresh enough; otherwise it
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long loadTime = System.currentTimeMillis();
				store.read(this, filename);
				// If the load is cancelled, the status stays LOADING; if it fails without throwing,
				// the status is ERROR_LOADING. The result stays null either way.
				if (!store.isCancelled()) {
					if (!store.isFailed()) {
						// Age is measured from the moment the read started, not from when it
						// finished.
						long fileAge = loadTime - store.timestamp;
						// For example, with a one-day maxAge of 86,400,000 and a file stamped two
						// hours earlier, fileAge is 7,200,000 and the playlist is accepted. A
						// timestamp in the future gives a negative age, which counts as STALE
						// unless maxAge is 0 or less.
						if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
							result = store.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist here, before onHandleIntent
							// checks for cancellation and broadcasts it.
							AudioService.onPlaylistLoaded(result);
						} else {
							// do not set the current playlist
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mideno.girlsgenerationsong.Audio421194.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return (PLAYLIST_MANAGER_ACTION_PREFIX);
	}

	/**
	 * Static, so the value outlives this service instance and can be set by other components
	 * before an expand or save.
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * A null or empty filename skips straight to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// The early return keeps a successful save from falling through to the error
					// path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// invalid arguments or an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(
				"com.mideno.girlsgenerationsong.Audio421194.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status name, so callers must set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		// Some errors are for previously loaded playlists
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * These static queries read the persisted status, so any component with a Context can check
	 * progress without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, which is ready before the first
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any loading IO unless we are saving.
		if (status != PlaylistStatus.SAVING) {
			// An in-progress save is left alone so the file write can finish; any other read or
			// write is marked cancelled.
			if ((store != null) && (store.isReading() || store.isWriting())) {
				// cancel loading or decoding on the current playlist.
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// cancel expanding
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handle the various actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread, so at most one load, expand or
		// save runs at once.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeOfPlaylist =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_OF_ONLINE_PLAYLIST_MILLISECS);

				if ((filename != null) && (!"".equals(filename))) {

					playlist = loadPlaylist(filename, maxAgeOfPlaylist);

					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-read ends in CANCELLED_LOADING instead of a loaded or not-loaded
					// broadcast.
					if (!(cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander
							.isCancelled()))) {
						if (playlist != null) {
							// publish the current playlist via a static in this class
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							// This broadcast carries the reason the load gave no playlist, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							Intent failedIntent = new Intent();
							failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							failedIntent.putExtra(EXTRA_STATUS, status.name());
							failedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(failedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

				} else {
					// no filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist input = getCurrentPlaylist();
				if (input != null) {
					// Kept before expanding so the error broadcasts can name the playlist that was
					// being expanded.
					String oldPlaylistId = input.id;

					// Populate the extra properties from the given resource arrays
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is not equal to the empty string, so shouldSave can still
					// be true; savePlaylist then rejects the null and reports ERROR_SAVING.
					boolean shouldSave =
							(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					if (!cancelled) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the input's id, name and metadata so these carry
							// over to the expanded playlist.
							expander = new Playlist.Builder(input.id, input.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = input.description;
								expander.artist = input.artist;
								expander.category = input.category;
								expander.version = input.version;
								// The four arrays are passed together and read as parallel lists
								// of file, title, description and track type.
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						// cancelled before expanding started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
					}

					// Checked after building because onStartCommand may cancel the builder while
					// it is running.
					if ((expander != null) && (expander.isCancelled())) {
						// cancelled by the user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the current playlist is replaced and the
							// expanded broadcast goes out.
							AudioService.onPlaylistExpanded(result);
							// publish the expanded one
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(expandedIntent);

							// save it if requested
							if (shouldSave) {
								// Saving happens only after the expanded broadcast, so listeners
								// see EXPANDED before any SAVED or save error.
								savePlaylist(result, intent.getStringExtra(EXTRA_FILENAME));
							}
						} else {
							// no playlist was expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the current playlist is read; savePlaylist sets it again on
				// the same path.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach the intent
		// currently being handled. The cancel intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels any loader or builder that is still
			// active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to
 * a field and to private SharedPreferences, so other components can poll it through readStatus and
 * the is... helpers. onHandleIntent dispatches on the intent action to loadPlaylist, the expand
 * branch or savePlaylist. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save read it. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the running loader or expander; onHandleIntent checks those flags once
 * the work returns.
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

/**
 * IntentService queues intents and handles them one after another on a single worker thread, so
 * load, expand and save never run at the same time within one instance. Only onStartCommand and
 * onDestroy touch the shared fields from another thread, which is why loader, expander, cancelled
 * and status are volatile.
 */
public class Audio421152_PlaylistManager extends IntentService
{
    /**
     * Actions and outgoing broadcasts both start with this prefix, and getActionPrefix exposes it
     * to callers.
     */
    private static final String ACTION_PREFIX =
        "com.mideno.girlsgenerationsong.Audio421152.PlaylistManager.";
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    
    /**
     * Status is stored here as the enum constant's name under SP_STATUS, so readStatus can recover
     * it from any ContextWrapper without a reference to the running service.
     */
    private static final String SHARED_PREFS_NAME =
        "com.mideno.girlsgenerationsong.Audio421152.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Extras use a different prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX =
        "com.mideno.girlsgenerationsong.PlaylistManager.";
    private static final String EXTRA_STATUS    = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Unlike the other extras, this one is package-visible so callers can set the age limit on a
     * load intent. A value of zero or less means no limit.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
                                                 EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
                                                 EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
                                                 EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                                                 EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                                                 EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; the playlist is then saved to
     * that name once the expansion succeeds.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                                 EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the last value passed to setStatus; broadcastError and onDestroy read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives any single service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist. It stays null until a load or expand succeeds or
     * a caller sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for every load and every save. onStartCommand and onDestroy stop it by setting its
     * state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    /**
     * Set only by a cancel intent; checked after a load and before an expand starts.
     */
    private volatile boolean cancelled;

    //----------------------------------------------------------------------------------------------

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    //----------------------------------------------------------------------------------------------

    public Audio421152_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio421152_PlaylistManager");
    }

    //----------------------------------------------------------------------------------------------

    static Intent newLoadIntent(Context context, String filename) {
        // Construct an Intent tying it to a component and specifying my intended action.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                                       Audio421152_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename); // target file name
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return loadIntent;
    }

    //----------------------------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        // Stays null unless the file was read and passed the age check. If the loader reports
        // cancelled without failing, no status is set here and the caller handles the
        // cancellation.
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) { // really should never be null...
            try {
                // The start time is taken before reading, so age is measured from when reading
                // began. Example: with maxAgeInMilliseconds 86400000 (one day) and a timestamp
                // 90000000 ms before start, age exceeds the limit, so the status becomes STALE and
                // null is returned.
                long start = System.currentTimeMillis();
                loader.read(this, filename); // exceptions handled below, in catch block
                if (!loader.isCancelled() && !loader.isFailed()) { // wasn't cancelled or aborted due to an error
                    long age = start - loader.timestamp;
                    // With a positive maxAgeInMilliseconds, an older playlist is too old to use.
                    // Caution: clock time could change. Don't assume that age is non-negative.
                    if (maxAgeInMilliseconds <= 0
                            || (age >= 0 && age <= maxAgeInMilliseconds)) {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    //----------------------------------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when the preferences are unavailable or no status has been written yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
            contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SP_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(SP_STATUS,
                                                                  PlaylistStatus.UNKNOWN.name()));
            // valueOf throws IllegalArgumentException if its parameter is not the valid name of
            // an enum constant in this type.
            // getString throws ClassCastException if a key corresponds to a non-String value.
            // valueOf throws NullPointerException if its parameter is null.
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status instead of the instance field, so an activity can call it without
     * binding to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    //--------

    static void setCurrentPlaylist(Playlist playlist) {
        // Whatever is set here becomes the playlist the next expand or save intent works on.
        currentPlaylist = playlist;
    }

    //----------------------------------------------------------------------------------------------

    private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING. broadcastError leaves out a null filename.
        if (playlistToSave != null && filenameToSave != null
                && !"".equals(filenameToSave)) {
            // SAVING is set before writing so that onDestroy leaves the loader running while the
            // file is written.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                // A successful write returns below, skipping the error lines at the end. An
                // IOException is printed and falls through to ERROR_SAVING.
                loader.write(this, filenameToSave);
                setStatus(PlaylistStatus.SAVED);
                /*
                 * Notify listeners that the playlist has been preserved in a file.
                 */
                Intent saveIntent = new Intent();
                saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra(EXTRA_FILENAME, filenameToSave);
                broadcastManager.sendBroadcast(saveIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSave, null);
    }

    //----------------------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so the status is still current in memory if the preferences are
        // unavailable. commit writes synchronously, so a caller of readStatus on another thread
        // sees the new value as soon as this returns.
        this.status = newStatus;
        SharedPreferences sp =
            getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(SP_STATUS, newStatus.name());
                spe.commit(); // Edit settings & check the status of this operation
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        // The error broadcast carries the current status name, so listeners can tell NOT_FOUND,
        // cancellation and other errors apart. The filename and playlist id are added only when
        // they are non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(errorIntent);            
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, not when it is queued, so it can
        // interrupt the intent the worker is handling. The loader is stopped by setting its state,
        // and the expander by calling cancel().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, so it is queued and later reaches
        // onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // Every broadcast goes through broadcastManager, and onCreate runs before any intent is
        // handled, so it is always set when a broadcast is sent.
        super.onCreate();
        // Obtain the shared Broadcast Manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Stop a running loader unless the playlist is being saved, and stop a running expander.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a pending or running expander is cancelled; a finished one is left alone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        /*
         * A null intent is passed to onHandleIntent when the system restarts a service after its
         * process has been killed. This implementation returns right away in this case. 
         */
        if (intent != null) {
            final String action = intent.getAction();
            //------------------
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // returns true for the whole time the worker is busy with this intent.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Defaults to one day when the extra is absent. newLoadIntent always puts 0, which
                // means no limit.
                long maxAgeInMilliseconds =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Any of three signals counts as a cancellation: the service flag, a loader
                    // cancelled during its read, or an expander left cancelled by an earlier
                    // expand. Any of them overrides a playlist that was loaded.
                    if (cancelled || (loader != null && loader.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        /*
                         * The service, the loader or the expander has been cancelled.
                         * Send an error message.
                         */
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else { // didn't get cancelled
                        if (playlist != null) {
                            // Notify whomever wants to know that loading is complete.
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a load that was not cancelled and
                            // that returned a playlist.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadIntent);
                        }
                        else { // playlist is null
                            // Tell listeners that no playlist was loaded
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadIntent);
                        }                            
                    }
                }
                else { // filename is null or "". The caller messed up.
                    // An empty or missing filename is reported as ERROR_LOADING without touching
                    // the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            //------------------
            else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING stays in place until one of the outcome branches below replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist_to_expand = currentPlaylist; // can be null

                if (playlist_to_expand != null) {
                    String playlist_id = playlist_to_expand.id;
                    // A missing resource id defaults to 0 and is passed as is to getStringArray
                    // below.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If saving was requested,
                    // savePlaylist then receives null and reports ERROR_SAVING.
                    boolean save_afterwards = !"".equals(filename) && intent
                                             .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded_playlist = null;

                    // Checked before any resources are read, so a cancel that arrives first skips
                    // the build entirely and returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_to_expand.id);
                        return;
                    }
                    else { // wasn't just cancelled & playlist to expand isn't null
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current playlist's id and name. The
                            // lines below copy its time, download settings and totalMemory, then
                            // add tracks from four parallel string arrays taken from the given
                            // resource ids.
                            expander = new Playlist.Builder(playlist_to_expand.id,
                                                            playlist_to_expand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions =
                                    resources.getStringArray(descriptions_res_id);
                                String[] track_types =
                                    resources.getStringArray(track_types_res_id);

                                expander.time = playlist_to_expand.time;
                                expander.downloadFrequency = playlist_to_expand.downloadFrequency;
                                expander.downloadDaily = playlist_to_expand.downloadDaily;
                                expander.totalMemory = playlist_to_expand.totalMemory;
                                expanded_playlist =
                                    expander.addTracks(files, titles, descriptions, track_types)
                                            .build();
                            }
                        }
                    }
                    //------------------
                    if (expander != null && expander.isCancelled()) {
                        /*
                         * Cancelled before finishing -> disregard everything just done.
                         */
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancellation is checked before success, so a playlist built before the
                        // cancel landed is discarded and currentPlaylist keeps its old value.
                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_playlist != null) {
                        // Success!
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist is replaced with the expanded one just below.
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        // Notify whomever wants to know that the action is complete.
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before listeners get the
                        // broadcast, so getCurrentPlaylist already returns it when they react.
                        currentPlaylist = expanded_playlist;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                        broadcastManager.sendBroadcast(expandIntent);
                        // Saving runs on the same worker thread right after the EXPANDED
                        // broadcast, so the status then moves to SAVING and then to SAVED or
                        // ERROR_SAVING. isSavingOrExpanding covers both phases.
                        if (save_afterwards) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    }
                    else { // Error expanding the playlist
                        /*
                         * Notify listeners that an error has occurred.
                         */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when the resources or the builder are null, or build returned
                        // null.
                        broadcastError(null, playlist_id);
                    }
                }
                else { // no playlist to expand
                    // Nothing has been loaded or set yet, so there is neither a playlist nor an id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            //------------------
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If its arguments are invalid, it replaces the
                // status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            //------------------
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}

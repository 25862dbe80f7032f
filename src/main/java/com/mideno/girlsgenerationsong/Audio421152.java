/*
 * Ties a list screen to two background parts: a playlist manager service that answers through
 * local broadcasts, and an audio cache service reached by binding. onCreate sets up the tap
 * listeners, registers for the playlist broadcasts and binds the cache, and only then starts the
 * load. A tap routes through getTrackInfo to a stream status page, a cached file's tags, or the
 * playlist entry alone. Every route finishes in a helper that closes the progress dialog, sets the
 * shared trackInfo fields, pushes them into the single dialog view and opens dialog 2. The nested
 * static classes reach back through their owner reference.
 */
package com.mideno.girlsgenerationsong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The playlist screen. It lists the titles of its playlist, loaded through its PlaylistManager or,
 * the first time, expanded from the app's arrays and saved. A tap shows a track's info (dialog 2),
 * and a long tap downloads the track into the audio cache.
 */
public class Audio421152 extends Activity {
    /**
     * The same name is used to load the playlist, to build the empty one on NOT_LOADED, and as the
     * expand request's FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Audio421152.playlist";
    /**
     * Handed to setCurrentFile each time the cache service connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio421152.audiocache";
    private static final String EXTRA_PREFIX = "com.mideno.girlsgenerationsong.PlaylistManager.extra.";

    // The track info that dialog 2 shows
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * False at first and set true by each path that opens dialog 2. refreshTrackInfoPanel uses it
     * to pick the title or an empty string.
     */
    boolean showingTrackInfo;
    // The last status page that could not be read
    String lastBadHtml;

    /**
     * Only the receiver's else branch assigns it, so it is null until a LOADED or EXPANDED
     * broadcast. Taps read it by list position.
     */
    private Playlist playlist;
    /**
     * Null whenever the cache service is not bound. Each use tests it first.
     */
    private AudioCacheApi audioCache;
    private TextView timeView;
    private TextView trackInfoPanel;
    /**
     * Inflated a single time with no parent and used as dialog 2's content. Later text changes
     * show up the next time that dialog opens.
     */
    private View trackInfoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action picks the branch. NOT_LOADED starts an expansion, while LOADED and
            // EXPANDED, the filter's other two actions, show the current playlist.
            if ((Audio421152_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No playlist yet: expand an empty one from the app's arrays and save it
                Audio421152_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
                // An empty playlist becomes current before the expand request is sent, and the
                // intent names the manager class directly.
                Intent expand = new Intent(Audio421152_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                        Audio421152.this, Audio421152_PlaylistManager.class);
                // The string arrays are sent as resource ids, not as their contents, each under
                // EXTRA_PREFIX plus its key name.
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            }
            else {
                // Each refresh builds a new adapter over playlist.titles, keeping row positions in
                // step with the playlist just fetched.
                playlist = Audio421152_PlaylistManager.getCurrentPlaylist();
                ((ListView) findViewById(R.id.playlist)).setAdapter(new ArrayAdapter<String>(Audio421152.this,
                        android.R.layout.simple_list_item_1, playlist.titles));
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The casts require a ServiceBinder whose service is an AudioCacheApi; anything else
            // throws ClassCastException.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
            audioCache.setCurrentFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once cleared, long taps return false and getTrackInfo skips the cached branch until
            // the service connects again.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        timeView = findViewById(R.id.time);
        trackInfoPanel = findViewById(R.id.track_info_panel);
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        ListView playlistView = findViewById(R.id.playlist);
        playlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the current playlist to build the AudioItem passed
                // to getTrackInfo.
                getTrackInfo(new AudioItem(playlist, position));
            }
        });
        playlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // True, which consumes the long tap, only when the cache is bound and
                // queueDownload accepts the item's file. False leaves the long tap unhandled.
                return audioCache != null && audioCache.queueDownload(new AudioItem(playlist, position).file);
            }
        });

        // Registration happens before the load service is started at the end of onCreate, so its
        // first broadcast finds a receiver.
        IntentFilter filter = new IntentFilter(Audio421152_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio421152_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio421152_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if needed. audioCache is filled in later, in
        // onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        startService(Audio421152_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the binding from onCreate, so no callback arrives
        // after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A managed dialog is built once per id and kept, so dialog 2 always wraps the same
        // trackInfoView and only its text varies.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Each result path removes dialog 3, discarding this instance, so a new one is built on
        // the next request.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Gets the track info of a stream from its status page, of a cached file from its tags, and
     * of any other track from the playlist, while dialog 3 shows and the time blinks.
     */
    private void getTrackInfo(AudioItem item) {
        // The progress dialog and blink begin before any source is picked, so the helper at the
        // end of each branch must remove dialog 3.
        showDialog(3);
        timeView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
        // The stream test runs first, so a stream item never reaches the cache check.
        if (item.isStream()) {
            new Downloader(new StreamInfoListener(this, item), new ShowTrackInfoError(this)).execute(item.file);
        }
        else if (audioCache != null && audioCache.isCached(item.file)) {
            // Reached only with a bound cache, because && short-circuits. getCachePath gets the
            // same file that isCached just checked.
            TrackInfo.load(audioCache.getCachePath(item.file), new CachedTrackInfoCallback(this, item), new ShowTrackInfoError(this));
        }
        else {
            // run() executes directly here, so dialog 3 closes and dialog 2 opens before
            // getTrackInfo returns.
            new ShowItemInfo(this, item).run();
        }
    }

    /**
     * The stream case. Title and description come from the item, the shoutcast field gets the
     * loaded track's title, and artist, album and year are emptied so an earlier track's values do
     * not linger.
     */
    void showTrackInfo(AudioItem item, Track track) {
        removeDialog(3);
        stopBlinking();
        trackInfoTitle = item.title;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = track.title;
        trackInfoDescription = item.description;
        // The view is updated before showDialog(2), so the reused dialog opens with this item's
        // text.
        updateTrackViews();
        showingTrackInfo = true;
        refreshTrackInfoPanel();
        showDialog(2);
    }

    void stopBlinking() {
        timeView.clearAnimation();
    }

    /**
     * Copies the six fields into their TextViews as they stand, so callers set every field first.
     */
    void updateTrackViews() {
        ((TextView) trackInfoView.findViewById(R.id.track_title)).setText(trackInfoTitle);
        ((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(trackInfoArtist);
        ((TextView) trackInfoView.findViewById(R.id.track_album)).setText(trackInfoAlbum);
        ((TextView) trackInfoView.findViewById(R.id.track_year)).setText(trackInfoYear);
        ((TextView) trackInfoView.findViewById(R.id.track_shoutcast)).setText(trackInfoShoutcast);
        ((TextView) trackInfoView.findViewById(R.id.track_description)).setText(trackInfoDescription);
    }

    /** The panel names the track whose info is showing. */
    void refreshTrackInfoPanel() {
        trackInfoPanel.setText(showingTrackInfo ? trackInfoTitle : "");
    }

    // Handles the result of the asynchronous fetch operation.
    static final class StreamInfoListener implements Downloader.Listener {
        private final Audio421152 owner;
        private final AudioItem item;

        StreamInfoListener(Audio421152 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackLoaded(Track track) {
            // Passes both the tapped item and the downloaded track on, since the dialog takes text
            // from each.
            owner.showTrackInfo(item, track);
        }

        /**
         * Other failure codes are ignored and keep the previously recorded page.
         */
        @Override
        public final void onPathFailed(String html, int failureCode) {
            // Only failure codes NO_SONG_TITLE and HTTP_ERROR record the page
            if (failureCode == Downloader.NO_SONG_TITLE
                    || failureCode == Downloader.HTTP_ERROR) {
                // A newly recorded page overwrites the previous one.
                owner.lastBadHtml = html;
            }
        }
    }

    static final class CachedTrackInfoCallback implements TrackInfoCallback {
        private final Audio421152 owner;
        private final AudioItem item;

        CachedTrackInfoCallback(Audio421152 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        /**
         * Artist, album and year are blanked when info is null. The shoutcast field is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Like the other success paths, closes dialog 3 and stops the blink before setting any
            // field.
            owner.removeDialog(3);
            owner.stopBlinking();
            owner.trackInfoTitle = item.title;
            // For example, info with artist A, album B and year C yields the item's title, A, B,
            // C, an empty shoutcast line and the item's description.
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackViews();
            // The flag is set before the panel refresh so the refresh sees the info as showing.
            owner.showingTrackInfo = true;
            owner.refreshTrackInfoPanel();
            owner.showDialog(2);
        }
    }

    /**
     * Covers items that are neither streams nor cached. It needs no loader, and getTrackInfo calls
     * run() on it directly.
     */
    static final class ShowItemInfo implements Runnable {
        private final Audio421152 owner;
        private final AudioItem item;

        ShowItemInfo(Audio421152 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        /**
         * Only title and description come from the item. The flag is set before the panel refresh so
         * the refresh sees the info as showing.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.stopBlinking();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackViews();
            owner.showingTrackInfo = true;
            owner.refreshTrackInfoPanel();
            owner.showDialog(2);
        }
    }

    /**
     * Used as the failure callback for both the Downloader and TrackInfo.load.
     */
    static final class ShowTrackInfoError implements Runnable {
        private final Audio421152 owner;

        ShowTrackInfoError(Audio421152 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 before reporting that track info could not be fetched.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

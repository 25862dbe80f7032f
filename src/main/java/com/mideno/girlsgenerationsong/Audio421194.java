/*
 * Links a list screen with a playlist manager service, which reports through local broadcasts, and
 * with a bound audio cache service. onCreate sets up taps, registers for the manager's broadcasts
 * and binds the cache before requesting the load. A tap sends its item through getTrackInfo to one
 * of three sources. Each source finishes by closing the progress dialog, setting the shared
 * trackInfo fields, writing them into the single dialog view and showing dialog 2. The nested
 * static classes hold the activity as owner and set its fields directly.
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
public class Audio421194 extends Activity {
	/**
	 * Used for the load in onCreate, for the empty playlist built on NOT_LOADED, and as the expand
	 * request's filename extra.
	 */
	private static final String PLAYLIST_FILENAME = "Audio421194.playlist";
	private static final String AUDIO_CACHE_FILENAME = "Audio421194.audiocache";

	// The track info that dialog 2 shows
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Begins false and becomes true on every path that shows dialog 2. prepareTrackInfoDialog
	 * reads it to choose the title or an empty panel.
	 */
	boolean showingTrackInfo;
	// The last status page that could not be read
	String lastBadHtml;

	/**
	 * Set only in the receiver's else branch, so it is null until a LOADED or EXPANDED broadcast.
	 * Taps index it by row position.
	 */
	private Playlist playlist;
	private AudioCacheApi audioCache;
	private TextView timeView;
	private TextView trackInfoPanel;
	/**
	 * Inflated once with no parent and used as dialog 2's body, so text written here appears in
	 * that dialog.
	 */
	private View trackInfoView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED triggers expansion. LOADED and EXPANDED, the filter's other actions, both
			// land in the else branch.
			if (Audio421194_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// No playlist yet: expand an empty one from the app's arrays and save it
				Audio421194_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
				// The empty playlist is made current before the expand intent, which targets the
				// manager class explicitly, is sent.
				Intent expand = new Intent(Audio421194_PlaylistManager.ACTION_EXPAND, null,
						Audio421194.this, Audio421194_PlaylistManager.class);
				// The arrays go as resource ids rather than contents, under the manager's own
				// extra keys.
				expand.putExtra(Audio421194_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expand.putExtra(Audio421194_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expand.putExtra(Audio421194_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expand.putExtra(Audio421194_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expand.putExtra(Audio421194_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expand.putExtra(Audio421194_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				// A fresh adapter over playlist.titles on every refresh keeps row positions
				// matching the playlist just read.
				playlist = Audio421194_PlaylistManager.getCurrentPlaylist();
				((ListView) findViewById(R.id.playlist)).setAdapter(new ArrayAdapter<String>(Audio421194.this,
						android.R.layout.simple_list_item_1, playlist.titles));
			}
		}
	};

	private final ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The casts require a ServiceBinder whose service implements AudioCacheApi, or they
			// throw ClassCastException.
			audioCache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
			audioCache.setCurrentFile(AUDIO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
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
				getTrackInfo(new AudioItem(playlist, position));
			}
		});
		playlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Consumes the long tap only when the cache is bound and queueDownload accepts the
				// file. Otherwise it returns false.
				return audioCache != null && audioCache.queueDownload(new AudioItem(playlist, position).file);
			}
		});

		// The receiver is registered before the load is started at the end of onCreate, so the
		// first reply is caught.
		IntentFilter filter = new IntentFilter(Audio421194_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio421194_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio421194_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// BIND_AUTO_CREATE creates the service if needed. audioCache is set only once
		// onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		startService(Audio421194_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(audioCacheConnection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and reused, so dialog 2 keeps wrapping the same
		// trackInfoView.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		// Each result path removes dialog 3, so every request gets a newly built progress dialog.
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
		showDialog(3);
		timeView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.blink));
		// Streams are checked first, so they never reach the cache test. With an unbound cache, &&
		// short-circuits and a non-stream item goes to the last branch.
		if (item.isStream()) {
			new Downloader(new StreamInfoListener(this, item), new ShowTrackInfoError(this)).execute(item.file);
		} else if (audioCache != null && audioCache.isCached(item.file)) {
			TrackInfo.load(audioCache.getCachePath(item.file), new CachedTrackInfoCallback(this, item), new ShowTrackInfoError(this));
		} else {
			// Runs synchronously, closing dialog 3 and opening dialog 2 before this method
			// returns.
			new ShowItemInfo(this, item).run();
		}
	}

	/**
	 * For a stream, the item supplies title and description, and the loaded track's title fills
	 * the shoutcast field. Artist, album and year are emptied so no earlier values remain.
	 */
	void showTrackInfo(AudioItem item, Track track) {
		removeDialog(3);
		resetTrackInfoState();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = track.title;
		trackInfoDescription = item.description;
		// The view is filled before showDialog(2), so the reused dialog shows this item.
		updateTrackInfoView();
		showingTrackInfo = true;
		prepareTrackInfoDialog();
		showDialog(2);
	}

	/**
	 * Despite its name, it only clears the time view's blink animation and touches no track field.
	 */
	void resetTrackInfoState() {
		timeView.clearAnimation();
	}

	void updateTrackInfoView() {
		((TextView) trackInfoView.findViewById(R.id.track_title)).setText(trackInfoTitle);
		((TextView) trackInfoView.findViewById(R.id.track_artist)).setText(trackInfoArtist);
		((TextView) trackInfoView.findViewById(R.id.track_album)).setText(trackInfoAlbum);
		((TextView) trackInfoView.findViewById(R.id.track_year)).setText(trackInfoYear);
		((TextView) trackInfoView.findViewById(R.id.track_shoutcast)).setText(trackInfoShoutcast);
		((TextView) trackInfoView.findViewById(R.id.track_description)).setText(trackInfoDescription);
	}

	/** The panel names the track whose info is showing. */
	void prepareTrackInfoDialog() {
		trackInfoPanel.setText(showingTrackInfo ? trackInfoTitle : "");
	}

	// Display track info
	static final class StreamInfoListener implements Downloader.Listener {
		private final Audio421194 owner;
		private final AudioItem item;

		StreamInfoListener(Audio421194 audio, AudioItem item) {
			owner = audio;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(Track track) {
			owner.showTrackInfo(item, track);
		}

		@Override
		public final void onPathFailed(String html, int errorCode) {
			// Case labels need compile-time constants, so Downloader.NO_SONG_TITLE and HTTP_ERROR
			// must be constants. The default label's position does not change which case matches.
			switch (errorCode) {

			default:
				return;

			// Only NO_SONG_TITLE and HTTP_ERROR keep the HTML in lastBadHtml. Every other failure code
			// is ignored.
			case Downloader.NO_SONG_TITLE:
			// NO_SONG_TITLE has no statements and falls through, so both codes run the same
			// assignment. A new page overwrites the old one.
			case Downloader.HTTP_ERROR:
				// Keep the HTML returned with these error codes
				owner.lastBadHtml = html;
				return;
			}
		}
	}

	static final class CachedTrackInfoCallback implements TrackInfoCallback {
		private final Audio421194 owner;
		private final AudioItem item;

		CachedTrackInfoCallback(Audio421194 audio, AudioItem item) {
			owner = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo result) {
			owner.removeDialog(3); // "getting track info" dialog
			owner.resetTrackInfoState();
			owner.trackInfoTitle = item.title;
			// Title and description always come from the item. Artist, album and year come from the
			// result, or are blank when the result is null.
			if (result != null) {
				// For example, a result with artist A, album B and year C shows the item's title,
				// A, B, C, an empty shoutcast line and the item's description.
				owner.trackInfoArtist = result.artist;
				owner.trackInfoAlbum = result.album;
				owner.trackInfoYear = result.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// The fields are all set before the view is updated and the dialog is shown.
			owner.updateTrackInfoView();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2); // track info dialog
		}
	}

	/**
	 * Handles items that are neither streams nor cached. It loads nothing, and getTrackInfo calls
	 * its run() directly.
	 */
	static final class ShowItemInfo implements Runnable {
		private final Audio421194 owner;
		private final AudioItem item;

		ShowItemInfo(Audio421194 audio, AudioItem item) {
			owner = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3); // "getting track info" dialog
			owner.resetTrackInfoState();
			owner.trackInfoTitle = item.title;
			// No result is available, so only the item's title and description are shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.updateTrackInfoView();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2); // track info dialog
		}
	}

	/**
	 * Serves as the failure callback for both the Downloader and TrackInfo.load.
	 */
	static final class ShowTrackInfoError implements Runnable {
		private final Audio421194 owner;

		ShowTrackInfoError(Audio421194 audio) {
			owner = audio;
		}

		@Override
		public final void run() {
			// Only the progress dialog is closed. No track info dialog is shown, just the toast.
			owner.removeDialog(3); // "getting track info" dialog
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

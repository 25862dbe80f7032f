package com.mideno.girlsgenerationsong;

final class Audio421152$17 implements TrackInfoCallback {
	private final Audio421152 owner;
	private final AudioItem item;

	Audio421152$17(Audio421152 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Artist, album and year are blanked when info is null. The shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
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

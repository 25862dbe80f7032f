package com.mideno.girlsgenerationsong;

final class Audio421130$17 implements TrackInfoCallback {
	private final Audio421130 owner;
	private final AudioItem item;

	Audio421130$17(Audio421130 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Artist, album and year are blanked when info is null. The shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopTimeBlink();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackViews();
		// The flag is set before the panel refresh so the refresh sees the info as showing.
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoPanel();
		owner.showDialog(2);
	}
}

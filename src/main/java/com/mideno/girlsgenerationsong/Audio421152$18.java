package com.mideno.girlsgenerationsong;

final class Audio421152$18 implements Runnable {
	private final Audio421152 owner;
	private final AudioItem item;

	Audio421152$18(Audio421152 activity, AudioItem audioItem) {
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

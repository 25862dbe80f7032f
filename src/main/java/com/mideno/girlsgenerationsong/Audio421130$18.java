package com.mideno.girlsgenerationsong;

final class Audio421130$18 implements Runnable {
	private final Audio421130 owner;
	private final AudioItem item;

	Audio421130$18(Audio421130 activity, AudioItem audioItem) {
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
		owner.stopTimeBlink();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoPanel();
		owner.showDialog(2);
	}
}

package com.mideno.girlsgenerationsong;

// Handles the result of the asynchronous fetch operation.
final class Audio421130$16 implements Downloader.Listener {
	private final Audio421130 owner;
	private final AudioItem item;

	Audio421130$16(Audio421130 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(Track track) {
		owner.showTrackInfo(item, track);
	}

	/**
	 * Other failure codes are ignored and keep the previously recorded path.
	 */
	@Override
	public final void onPathFailed(String path, int failureCode) {
		// Only failure codes -3 and -1 record the path
		if (failureCode == -3
				|| failureCode == -1) {
			owner.lastBadHtml = path;
		}
	}
}

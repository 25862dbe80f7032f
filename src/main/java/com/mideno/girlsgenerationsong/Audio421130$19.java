package com.mideno.girlsgenerationsong;

import android.widget.Toast;

final class Audio421130$19 implements Runnable {
	private final Audio421130 owner;

	Audio421130$19(Audio421130 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before reporting that track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

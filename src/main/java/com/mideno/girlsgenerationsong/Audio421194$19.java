package com.mideno.girlsgenerationsong;

import android.widget.Toast;

final class Audio421194$19 implements Runnable
{
    final Audio421194 this$0;

    Audio421194$19(Audio421194 audio) {
        super();
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Only the progress dialog is closed. No track info dialog is shown, just the toast.
        this$0.removeDialog(3); // "getting track info" dialog
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

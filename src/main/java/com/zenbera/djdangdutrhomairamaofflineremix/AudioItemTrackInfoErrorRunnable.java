package com.zenbera.djdangdutrhomairamaofflineremix;

import android.widget.Toast;

final class AudioItemTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1610593187_768b64e6a6 outer;

    AudioItemTrackInfoErrorRunnable(Audioplayer_1610593187_768b64e6a6 activity) {
        this.outer = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

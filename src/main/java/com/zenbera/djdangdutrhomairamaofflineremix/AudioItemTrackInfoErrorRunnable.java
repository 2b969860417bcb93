/*
 * Handles a failed track info request: closes the reading dialog on the player activity and shows
 * a long toast saying the track info could not be read.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.widget.Toast;

final class AudioItemTrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1610593187_768b64e6a6 outer;

    AudioItemTrackInfoErrorRunnable(Audioplayer_1610593187_768b64e6a6 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

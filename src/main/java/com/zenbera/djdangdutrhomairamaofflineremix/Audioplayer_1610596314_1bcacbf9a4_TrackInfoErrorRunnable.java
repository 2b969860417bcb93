/*
 * Reports a failed track info read by closing the reading dialog and showing a long toast, with
 * the player as its context; no info fields are changed.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.widget.Toast;

final class Audioplayer_1610596314_1bcacbf9a4_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1610596314_1bcacbf9a4 outer;

    Audioplayer_1610596314_1bcacbf9a4_TrackInfoErrorRunnable(Audioplayer_1610596314_1bcacbf9a4 player)
    {
        this.outer = player;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

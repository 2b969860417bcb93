package com.zenbera.djdangdutrhomairamaofflineremix;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info is unavailable.
 */
final class Audioplayer_1610596314_1bcacbf9a4_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1610596314_1bcacbf9a4 outer;

    Audioplayer_1610596314_1bcacbf9a4_TrackInfoErrorRunnable(Audioplayer_1610596314_1bcacbf9a4 paramPodcastPlayer)
    {
        this.outer = paramPodcastPlayer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

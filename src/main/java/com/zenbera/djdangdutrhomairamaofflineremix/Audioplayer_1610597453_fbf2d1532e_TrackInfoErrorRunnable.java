package com.zenbera.djdangdutrhomairamaofflineremix;

import android.widget.Toast;

    final class Audioplayer_1610597453_fbf2d1532e_TrackInfoErrorRunnable implements Runnable
    {
        final Audioplayer_1610597453_fbf2d1532e activity;

        Audioplayer_1610597453_fbf2d1532e_TrackInfoErrorRunnable(Audioplayer_1610597453_fbf2d1532e activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }

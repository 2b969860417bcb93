/*
 * Closes the reading-track-info dialog and shows a long toast saying track info could not be
 * fetched; it neither ends the request nor changes any track field.
 */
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
            activity.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

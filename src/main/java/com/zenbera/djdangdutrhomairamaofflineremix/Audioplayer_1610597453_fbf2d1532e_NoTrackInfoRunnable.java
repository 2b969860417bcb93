/*
 * Fills in track details when none could be read: closes the reading dialog, ends the pending
 * request, and fills the activity's track fields from the item alone. It then shows the track-info
 * dialog.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

    final class Audioplayer_1610597453_fbf2d1532e_NoTrackInfoRunnable implements Runnable
    {
        final Audioplayer_1610597453_fbf2d1532e activity;
        final AudioItem item;

        Audioplayer_1610597453_fbf2d1532e_NoTrackInfoRunnable(Audioplayer_1610597453_fbf2d1532e activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
            activity.endTrackInfoRequest();
            // Unlike the track-info callback, dropTrackInfoDialog runs here before the track fields are
            // filled and before trackInfoReady is set.
            activity.dropTrackInfoDialog();
            // Only title and url come from the item; the other fields are set to empty strings,
            // not left holding an earlier track's values.
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackUrl = item.url;
            activity.composeTrackInfo();
            // trackInfoReady is set only after composeTrackInfo has run.
            activity.trackInfoReady = true;
            activity.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
        }
    }

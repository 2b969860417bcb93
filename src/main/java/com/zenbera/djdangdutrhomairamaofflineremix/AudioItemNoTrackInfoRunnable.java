/*
 * Runs when no track info is available for one audio item. It closes the reading dialog, ends the
 * request, sets the activity's title and source from the item's title and URL, and blanks the
 * other info fields. It then composes the info and shows the track info dialog.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class AudioItemNoTrackInfoRunnable implements Runnable {
    final Audioplayer_1610593187_768b64e6a6 outer;
    final AudioItem item;

    AudioItemNoTrackInfoRunnable(Audioplayer_1610593187_768b64e6a6 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
        this.outer.endTrackInfoRequest();
        this.outer.dropTrackInfoDialog();
        // Unlike AudioItemTrackInfoCallback, dropTrackInfoDialog runs here before the fields are set.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.url;
        this.outer.composeTrackInfo();
        // The flag is already true by the time showDialog is called.
        this.outer.showTrackInfo = true;
        this.outer.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
    }
}

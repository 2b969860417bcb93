/*
 * Shows track info for an item when no details could be read: closes the reading dialog, ends the
 * request, fills the fields from the item alone and opens the track info dialog.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class Audioplayer_1610596314_1bcacbf9a4_NoTrackInfoRunnable implements Runnable {
    final Audioplayer_1610596314_1bcacbf9a4 outer;
    final AudioItem item;

    Audioplayer_1610596314_1bcacbf9a4_NoTrackInfoRunnable(Audioplayer_1610596314_1bcacbf9a4 player, AudioItem item)
    {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
        this.outer.endTrackInfoRequest();
        this.outer.dropTrackInfoDialog();
        this.outer.infoTitle = this.item.title;
        // Empty strings overwrite any artist, album, genre and comment left from an earlier track.
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.url;
        this.outer.composeTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
    }
}

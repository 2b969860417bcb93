/*
 * Receives the track details read for one item and shows them: closes the reading dialog, ends the
 * request, copies artist, album and genre into the player's info fields, then composes the text
 * and opens the track info dialog.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class Audioplayer_1610596314_1bcacbf9a4_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1610596314_1bcacbf9a4 outer;
    final AudioItem item;

    Audioplayer_1610596314_1bcacbf9a4_TrackInfoCallback(Audioplayer_1610596314_1bcacbf9a4 player, AudioItem item)
    {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
        this.outer.endTrackInfoRequest();
        this.outer.infoTitle = this.item.title;
        // A null result counts as no details, so the three fields are blanked rather than kept
        // from the previous track.
        if (trackInfo != null)
        {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.url;
        this.outer.composeTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.dropTrackInfoDialog();
        this.outer.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
    }
}

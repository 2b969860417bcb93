/*
 * Receives the result of a track info request for one audio item and hands it to the player
 * activity. It closes the reading dialog and ends the request. It copies artist, album and genre
 * from the result, or blanks them when the result is null, then composes and shows the track info
 * dialog.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1610593187_768b64e6a6 outer;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audioplayer_1610593187_768b64e6a6 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
        this.outer.endTrackInfoRequest();
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoSource = this.item.url;
        this.outer.composeTrackInfo();
        this.outer.showTrackInfo = true;
        // Here the dialog is dropped only after the fields are composed, just before it is shown
        // again.
        this.outer.dropTrackInfoDialog();
        this.outer.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
    }
}

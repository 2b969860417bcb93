/*
 * Ties one player screen to Audioplayer_1610596891_5414e3037e_PlaylistManager and to its own
 * download and track-info helper classes, and holds the fields that dialog 2 and the
 * failed-download toast read. AbstractAudioplayer drives every override here from its grid,
 * service and dialog code.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.content.Intent;

/**
 * A player screen of the app, started from its own launcher entry; its playlist comes from
 * {@link Audioplayer_1610596891_5414e3037e_PlaylistManager}.
 */
public class Audioplayer_1610596891_5414e3037e extends AbstractAudioplayer {

    /** The info of the track last asked for, shown in dialog 2. */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Returned by isTrackInfoShown; onCreateDialog builds the info dialog only while it is true.
     */
    boolean trackInfoReady;
    /** Why the last download failed or was cancelled. */
    String downloadError;

    @Override
    Class<?> getPlaylistManager() {
        return Audioplayer_1610596891_5414e3037e_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1610596891_5414e3037e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Read when the manager broadcasts PLAYLIST_LOADED or PLAYLIST_EXPANDED; its tracks
        // replace the grid's list.
        return Audioplayer_1610596891_5414e3037e_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610596891_5414e3037e_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1610596891_5414e3037e_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1610596891_5414e3037e_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1610596891_5414e3037e_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        // Picked when TrackInfo.read throws a RuntimeException, and run on the UI thread only if
        // endTrackInfoRequest or a newer request has not cleared this one.
        return new Audioplayer_1610596891_5414e3037e_TrackInfoErrorRunnable(this);
    }

    @Override
    String getDownloadError() {
        return downloadError;
    }

    @Override
    boolean isTrackInfoShown() {
        return trackInfoReady;
    }

    @Override
    String getTrackInfoText() {
        // Only composeTrackInfo takes this text; a dialog 2 already built keeps its old message
        // until dropTrackInfoDialog removes it.
        return getString(R.string.track_info_description, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }
}

/*
 * Ties one player screen to Audioplayer_1610593187_768b64e6a6_PlaylistManager and to its own
 * download and track-info helper classes, and holds the fields that the info dialog and the
 * failed-download toast read. AbstractAudioplayer calls every override here; the grid, services
 * and dialogs all run there.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.content.Intent;

/**
 * A player screen of the app, started from its own launcher entry; its playlist comes from
 * {@link Audioplayer_1610593187_768b64e6a6_PlaylistManager}.
 */
public class Audioplayer_1610593187_768b64e6a6 extends AbstractAudioplayer {

    /** The info of the track last asked for, shown in dialog 2. */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource;
    /**
     * Read through isTrackInfoShown: while false, onCreateDialog builds no dialog 2 and leaves
     * that id to the Activity default.
     */
    boolean showTrackInfo;
    /** Why the last download failed or was cancelled. */
    String downloadError;

    @Override
    Class<?> getPlaylistManager() {
        return Audioplayer_1610593187_768b64e6a6_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        // The base appends "broadcast." and an action name to register its receiver, and
        // "action.EXPAND" for the first-start intent, so this prefix must be the one the manager
        // uses.
        return Audioplayer_1610593187_768b64e6a6_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        // onCreate calls this once, with the name from getPlaylistFilename, here
        // "Audioplayer_1610593187_768b64e6a6.playlist".
        return Audioplayer_1610593187_768b64e6a6_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1610593187_768b64e6a6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1610593187_768b64e6a6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioItemDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        // Built on the executor's worker thread inside readTrackInfo; the callback runs on the UI
        // thread only if no newer request has replaced this item.
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new AudioItemNoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new AudioItemTrackInfoErrorRunnable(this);
    }

    @Override
    String getDownloadError() {
        return downloadError;
    }

    @Override
    boolean isTrackInfoShown() {
        return showTrackInfo;
    }

    @Override
    String getTrackInfoText() {
        return getString(R.string.track_info_source, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource);
    }
}

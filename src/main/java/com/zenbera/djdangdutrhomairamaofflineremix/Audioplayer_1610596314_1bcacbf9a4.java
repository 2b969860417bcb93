/*
 * Ties one player screen to Audioplayer_1610596314_1bcacbf9a4_PlaylistManager and to its own
 * download and track-info helper classes, and holds the fields that dialog 2 and the
 * failed-download toast read. AbstractAudioplayer drives every override here from its grid,
 * service and dialog code.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.content.Intent;

/**
 * A player screen of the app, started from its own launcher entry; its playlist comes from
 * {@link Audioplayer_1610596314_1bcacbf9a4_PlaylistManager}.
 */
public class Audioplayer_1610596314_1bcacbf9a4 extends AbstractAudioplayer {

    /** The info of the track last asked for, shown in dialog 2. */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
    boolean showingTrackInfo;
    /** Why the last download failed or was cancelled. */
    String downloadErrorMessage;

    @Override
    Class<?> getPlaylistManager() {
        // The explicit target of the first-start EXPAND intent, which carries the four track array
        // ids and asks the manager to save the result.
        return Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // expandPlaylist stores a playlist with no tracks here before it starts EXPAND;
        // getCurrentPlaylist is then read when LOADED or EXPANDED arrives, and a null result shows
        // an empty grid.
        Audioplayer_1610596314_1bcacbf9a4_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1610596314_1bcacbf9a4_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1610596314_1bcacbf9a4_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        // Chosen when getDownloadedPath gives null: the cache service is not bound yet, or it has
        // no downloaded file for the track's URL.
        return new Audioplayer_1610596314_1bcacbf9a4_NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audioplayer_1610596314_1bcacbf9a4_TrackInfoErrorRunnable(this);
    }

    @Override
    String getDownloadError() {
        // onDownloadResult reads this only when the result has a null path, and puts it into the
        // failure toast after the track title.
        return downloadErrorMessage;
    }

    @Override
    boolean isTrackInfoShown() {
        return showingTrackInfo;
    }

    @Override
    String getTrackInfoText() {
        return getString(R.string.track_info_location, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }
}

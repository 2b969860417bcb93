package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Receives the tags read from a downloaded track, or null when it has none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

package com.zenbera.djdangdutrhomairamaofflineremix;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a downloaded audio file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    TrackInfo(String artist, String album, String genre, String year) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }

    private static String orEmpty(String tag) {
        return tag != null ? tag : "";
    }

    /**
     * Reads the file's tags; null when it has none. Throws a RuntimeException when the file cannot
     * be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && genre == null && year == null) return null;
            return new TrackInfo(orEmpty(artist), orEmpty(album), orEmpty(genre), orEmpty(year));
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // release() declares IOException from API 29; nothing is left to free.
            }
        }
    }
}

package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * What an {@link AudioCacheMap} keeps for one URI.
 */
public class CacheItem {
    /**
     * Status of a cache item.
     */
    public enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Path of the cached file, or "" when none has been given.
     */
    String path = "";
    /**
     * Download progress percentage.
     */
    int progress;
    ItemStatus status = ItemStatus.READY;
    /**
     * Whether the file at {@link #path} has been downloaded completely.
     */
    boolean downloaded;

    /**
     * Returns a new item with no path, no progress, status READY and not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

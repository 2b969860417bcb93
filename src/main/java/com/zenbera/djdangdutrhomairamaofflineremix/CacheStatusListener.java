package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */
public interface CacheStatusListener {
    /**
     * Called after the item's status has been set.
     * @param key The URI key of the item.
     * @param status The new status.
     */
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}

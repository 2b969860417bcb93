package com.zenbera.djdangdutrhomairamaofflineremix;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a {@link CacheItem} for each URI, oldest first. Its methods are synchronized
 * because the saver, loader and updater services read and fill maps on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Told when an item dropped past the capacity has had its file deleted.
     */
    public interface DeleteListener {
        /**
         * @param uri The URI key of the dropped item.
         * @param path The path of its file.
         * @param result Whether the file is gone.
         */
        void onDeleted(String uri, String path, boolean result);
    }

    /**
     * Placeholder for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Name of the app's folder in the device's music directory.
     */
    private static final String DIRECTORY_NAME = "OfflineAudioPlayer";

    /**
     * Appended to an item's path to name the file a download is written to until it is complete.
     */
    static final String TEMP_SUFFIX = ".part";

    private static final String KEY_URI = "uri";
    private static final String KEY_PATH = "path";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DOWNLOADED = "downloaded";

    DeleteListener deleteListener;
    CacheStatusListener statusListener;

    private final int capacity;

    /**
     * Insertion order, so the first entry is the oldest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Puts the other map's items into this one; an item of the other map replaces this map's item
     * under the same URI.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns the app's folder in the device's external music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, DIRECTORY_NAME).getAbsolutePath();
    }

    /**
     * Returns the item's path, or "" when there is no item.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * Returns the file the item's download is written to before it is complete, or "" when the
     * item has no path.
     */
    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    /**
     * Returns a path in {@link #getDirectory()} named after the URI's last path segment. The
     * URI's hash is put in front, so URIs that end alike get different files, and characters
     * other than letters, digits, '.', '_' and '-' become '_'.
     */
    public String createPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = Integer.toHexString(uri.hashCode()) + "_"
            + (segment != null ? segment.replaceAll("[^\\w.-]", "_") : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized void setStatus(String key, CacheItem.ItemStatus status) {
        itemFor(key).status = status;
        onStatusChanged(key, status);
    }

    public synchronized void setProgressStatus(String key, int progress,
                                               CacheItem.ItemStatus status) {
        CacheItem item = itemFor(key);
        item.progress = progress;
        item.status = status;
        onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * Returns the item's status, READY when there is no item.
     */
    public synchronized CacheItem.ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Returns whether the item has been downloaded.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Returns the item, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the items as a JSON array of objects, oldest first, the form the index is saved in.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                .put(KEY_URI, entry.getKey())
                .put(KEY_PATH, item.path)
                .put(KEY_PROGRESS, item.progress)
                .put(KEY_STATUS, item.status.name())
                .put(KEY_DOWNLOADED, item.downloaded));
        }
        return array.toString();
    }

    /**
     * Reads a map written by {@link #toJson()}. It has no listeners.
     */
    static AudioCacheMap fromJson(String json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString(KEY_PATH);
            item.progress = object.getInt(KEY_PROGRESS);
            item.status = CacheItem.ItemStatus.valueOf(object.getString(KEY_STATUS));
            item.downloaded = object.getBoolean(KEY_DOWNLOADED);
            map.put(object.getString(KEY_URI), item);
        }
        return map;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds or replaces an item. One more than the capacity drops the oldest item and deletes its
     * file.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity) return;

        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> dropped = oldest.next();
        oldest.remove();

        String path = dropped.getValue().path;
        if (path.length() > 0) {
            File file = new File(path);
            boolean result = !file.exists() || file.delete();
            if (deleteListener != null) deleteListener.onDeleted(dropped.getKey(), path, result);
        }
    }

    private void onStatusChanged(String key, CacheItem.ItemStatus status) {
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }
}

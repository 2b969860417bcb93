/*
 * Keeps one current AudioCacheMap, cacheMap, tied to currentFileName, and parks other maps in the
 * static cacheMaps table keyed by file name. Downloads, cache loads, cache saves and updates to
 * files other than the current one are handed to other services by intent. Their results come back
 * as local broadcasts to the four inner receivers registered in onCreate, which update item status
 * and resend the public broadcasts defined here. Each started download raises foregroundCount and
 * adds its URI to pendingItems; when the count falls back to zero the cache is saved if
 * lastChangeTime is later than lastSaveTime, and the notification is removed. savingFileName and
 * loadingFileName hold the save or load in flight, so a repeat request for the same name is not
 * started and only the matching result is accepted.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service for managing cached audio files.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheEventSource {
    /**
     * Local broadcast manager for sending/receiving local broadcast events.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Actions compared in onStartCommand; SAVE_CACHE and LOAD_CACHE fall back to currentFileName
     * when the intent has no EXTRA_FILENAME.
     */
    private static final String SAVE_CACHE_ACTION =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.action.SAVE_CACHE";
    private static final String LOAD_CACHE_ACTION =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.action.LOAD_CACHE";
    private static final String START_ACTION =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.action.START";
    private static final String SET_ITEM_ACTION =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.action.SET_ITEM";
    private static final String DOWNLOAD_ACTION =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.action.DOWNLOAD";
    private static final String DELETE_ACTION =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.action.DELETE";

    /**
     * Broadcast sent when a cache file has been loaded.
     */
    public static final String LOADED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.LOADED";
    /**
     * Broadcast sent when a requested item is already in cache.
     */
    public static final String ALREADY_IN_CACHE_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Broadcast sent when a cache item has been successfully downloaded.
     */
    public static final String DOWNLOADED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast sent when a cache item is being downloaded.
     */
    public static final String DOWNLOADING_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.DOWNLOADING";
    /**
     * Broadcast sent when a cache item has been deleted.
     */
    public static final String DELETED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.DELETED";
    /**
     * Broadcast sent when the status of a cache item changes.
     */
    public static final String STATUS_CHANGE_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Broadcast sent when loading or saving a cache file was cancelled.
     */
    public static final String CANCELLED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.CANCELLED";
    /**
     * Broadcast sent when a cache file has been saved.
     */
    public static final String SAVED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.SAVED";
    /**
     * Broadcast sent when an error occurs.
     */
    public static final String ERROR_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCache.broadcast.ERROR";

    /**
     * Intent extra carrying the affected file or item key.
     */
    public static final String EXTRA_FILE =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.FILE";
    /**
     * Intent extra carrying the source URI.
     */
    public static final String EXTRA_FROM_URI =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.FROM_URI";
    /**
     * Intent extra carrying the destination file path.
     */
    public static final String EXTRA_TO_PATH =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.TO_PATH";
    /**
     * Intent extra carrying the cache file name.
     */
    public static final String EXTRA_FILENAME =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.FILENAME";
    /**
     * Intent extra indicating to overwrite any existing cached file.
     */
    public static final String EXTRA_OVERWRITE =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.OVERWRITE";
    /**
     * Intent extra carrying a message string describing an error.
     */
    public static final String EXTRA_ERROR_MESSAGE =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.ERROR_MESSAGE";
    /**
     * Intent extra indicating that the audio should be played as soon as it has been downloaded.
     */
    public static final String EXTRA_AUTOPLAY =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.AUTOPLAY";
    /**
     * Intent extra for a {@link PendingIntent} that will start playback of the downloaded audio file.
     */
    public static final String EXTRA_AUTOPLAY_INTENT =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.AUTOPLAY_INTENT";
    /**
     * Intent extra carrying the number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.PROGRESS_BYTES";
    /**
     * Intent extra carrying the current cache item status.
     */
    public static final String EXTRA_STATUS =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.STATUS";
    /**
     * Intent extra indicating whether a loaded cache file should be merged into the current
     * cache and then deleted.
     */
    public static final String EXTRA_MERGE_AND_DELETE =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.MERGE_AND_DELETE";
    /**
     * Intent extra carrying the time the request was sent.
     * Value is a long value representing {@link System#currentTimeMillis()}.
     */
    public static final String EXTRA_TIMESTAMP =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.TIMESTAMP";

    /**
     * Read only by the SAVE_CACHE action: when true, the save starts only if hasUnsavedChanges
     * reports a change newer than the last save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.ONLY_IF_CHANGED";
    /**
     * The accept header, the cache file name and the unacceptable MIME types are sent to
     * FileDownloader; the cache file name comes back in its broadcasts so the receiver can tell
     * whether a result belongs to the current file.
     */
    static final String EXTRA_ACCEPT_HEADER =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * EXTRA_TOTAL_BYTES is read from PROGRESS broadcasts; EXTRA_KEY and EXTRA_PATH are sent to
     * AudioCacheUpdater and read back from its broadcasts.
     */
    static final String EXTRA_TOTAL_BYTES =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.TOTAL_BYTES";
    static final String EXTRA_KEY =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.KEY";
    static final String EXTRA_PATH =
        "com.zenbera.djdangdutrhomairamaofflineremix.extra.PATH";

    /**
     * markNotFound stores the boolean "notfound_" + filename = true in this preferences file, and
     * mergeAndDelete returns early when that flag is set.
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    private static final String PREFERENCES_NOTFOUND_PREFIX = "notfound_";

    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Created and registered in onCreate only while null, then unregistered and set back to null
     * in onDestroy, so each receiver is registered at most once per service instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Used both for the notification channel created in onCreate on Android O and later and for
     * the notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads still holding the foreground notification: startForegroundNotification
     * adds one for each started download, onItemFinished takes one away.
     */
    private int foregroundCount = 0;

    /**
     * URIs with a download in flight; allocated on first use and set back to null when it empties,
     * so null means nothing is pending.
     */
    private Set<String> pendingItems;

    /**
     * The set stores each URI once, so adding a URI that is already pending changes nothing.
     */
    private void addPending(String uri) {
        if (pendingItems == null) pendingItems = new ArraySet<>();
        pendingItems.add(uri);
    }

    /**
     * Null-safe: a null URI or a missing set both give false.
     */
    private boolean isPending(String uri) {
        return pendingItems != null && uri != null && pendingItems.contains(uri);
    }

    /**
     * Dropping the empty set back to null keeps the rule that null means nothing is pending, which
     * isPending relies on.
     */
    private void removePending(String uri) {
        if (pendingItems == null) return;
        pendingItems.remove(uri);
        if (pendingItems.isEmpty()) pendingItems = null;
    }

    /**
     * Every call passes the same notification id, so only one notification shows however many
     * downloads run; the counter decides when it may be removed.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called when a pending download ends in any way. With two downloads started the count goes 2
     * to 1 with no effect, then 1 to 0, which saves the cache if it changed and removes the
     * notification. Clamping to zero keeps a surplus call from leaving the count negative, which
     * would otherwise let the next started download end without stopping the notification.
     */
    private void onItemFinished() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Each holds the name of the save or load in flight, or "" when none; startSaver and
     * startLoader refuse a second request for the same name. pendingFileName names a file whose
     * load starts once the save in flight ends, in any outcome.
     */
    private String savingFileName;
    private String loadingFileName;
    private String currentFileName = "";
    private String pendingFileName = "";

    /**
     * Both hold System.currentTimeMillis values. A status change at 1000 after a save at 900
     * counts as unsaved; a SAVED broadcast at 1200 then clears it.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Static, so it outlives each service instance; created lazily as a ConcurrentHashMap.
     * startSaver leaves the map here and puts only the file name in the saver intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores an {@link AudioCacheMap} in the static {@link #cacheMaps} map.
     * @param filename Filename key.
     * @param cache {@link AudioCacheMap} to put into the map.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored, so no entry is ever stored under "".
        if (filename == null || filename.length() == 0) return;

        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps != null) {
            // A null cache removes the entry instead, as ConcurrentHashMap does not accept null
            // values; this is how a merged file's map is dropped.
            if (cache != null) {
                cacheMaps.put(filename, cache);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Gets an {@link AudioCacheMap} stored in static {@link #cacheMaps} map.
     * @param filename Filename key.
     * @return {@link AudioCacheMap} to get from map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // A null result means no map is held for that name; switchCurrentFile treats it as not
        // loaded and starts a loader.
        if (filename == null || filename.length() == 0) return null;
        if (cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * The flag is written asynchronously by apply. It is set after a merge and when a merge load
     * reports FILE_NOT_FOUND, so a later mergeAndDelete for the same name stops early.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) return;

        SharedPreferences settings =
            context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean(PREFERENCES_NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }

    }

    /**
     * Returns the text after the last '/', and only when there is no '/' the text after the last
     * backslash. "/data/x/a.mp3" gives "a.mp3", "dir\b.mp3" gives "b.mp3", "c.mp3" stays as is,
     * and null gives "".
     */
    static String fileNameOf(String filePath) {
        if (filePath == null) return "";

        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash < 0) lastSlash = filePath.lastIndexOf('\\');

        if (lastSlash >= 0)
            filePath = filePath.substring(lastSlash + 1);
        return filePath;
    }

    /**
     * A request for a file that is already saving is dropped, not queued, so changes made during
     * that save wait for a later save.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;
        if (cache == null) return;
        if (filename.equals(savingFileName)) return;

        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is stored under the file name before the saver starts, since the intent carries
        // only the name.
        putCacheMap(filename, cache);

        saveIntent.putExtra(EXTRA_FILENAME, filename);

        // Set before starting the saver so the saver receiver accepts the result for this name; it
        // is cleared again on SAVED, CANCELLED or ERROR.
        savingFileName = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
    }

    /**
     * Saves under currentFileName; while that is "" startSaver returns at once and nothing is
     * written.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Attached to each map this service creates or adopts; turns a map's delete result into a
     * DELETED broadcast or an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String uri, String path, boolean result) {
                if (result) {
                    broadcastDeleted(uri, path);
                } else {
                    broadcastErrorMessage(uri,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * The starting map has no status listener until onCreate attaches statusCallback.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * If filename has no loaded map, a load is started, and until it ends the old map stands for
     * filename when mergeCache is set, else an empty map does. Otherwise the loaded map takes the
     * listeners, and is merged with the old map only when mergeCache is set.
     */
    private void switchCurrentFile(String filename, boolean mergeCache) {
        AudioCacheMap map = getCacheMap(filename);

        // Not loaded yet: with mergeCache the present map is kept and registered under the new
        // name, so its items stay in place while loading; otherwise a fresh empty map is used.
        // When the LOADED broadcast for this name arrives, the loader receiver calls back here
        // with mergeCache set.
        if (map == null) {
            map = cacheMap = mergeCache && cacheMap != null ? cacheMap
                : new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            // A fresh map has no status listener, so status changes would otherwise not reach
            // broadcasts or bump lastChangeTime.
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);

            // startLoader does nothing if this name is already loading.
            AudioCacheService.this.startLoader(filename);
        } else {
            // An adopted map takes both listeners so its deletes and status changes reach this
            // service.
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;

            // The stored map absorbs the present one, not the other way round; the identity check
            // skips merging a map into itself, as happens when the placeholder registered above is
            // found again.
            if (mergeCache && cacheMap != null && map != cacheMap) {

                map.merge(cacheMap);

            }

            cacheMap = map;
        }
        // Set last, after cacheMap already points at the map for this name.
        currentFileName = filename;
    }

    /**
     * Returns false for an empty name, the current name, or a file with no loaded map. Otherwise
     * the loaded map absorbs the current map, becomes current and is stored under currentFileName.
     * The merged file is then deleted from storage, flagged as not found and dropped from
     * cacheMaps. A true result makes the loader receiver bump lastChangeTime so the next save
     * writes the merged data.
     */
    private boolean mergeIntoCurrent(String filename) {
        if (filename == null || filename.length() == 0
            || filename.equals(currentFileName)) return false;

        AudioCacheMap map = getCacheMap(filename);
        if (map == null) return false;

        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;

            if (map != cacheMap && cacheMap != null) {
                map.merge(cacheMap);
            }

            cacheMap = map;

            putCacheMap(currentFileName, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs asynchronously and its result is ignored by AudioCacheDeleteCallback.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new AudioCacheDeleteCallback(this, path));
            deleteTask.execute(path);
        }
        // Flagged whether or not the file existed, so a repeat mergeAndDelete for this name
        // returns early.
        markNotFound(this, filename);
        putCacheMap(filename, null);

        return true;
    }

    /**
     * Writes the current map under the given name, which for a SAVE_CACHE request with its own
     * file name can differ from currentFileName.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Started with startService, unlike the saver, which is started as a foreground service. A
     * request for the name already loading is ignored.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFileName)) return;
        Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        loadingFileName = filename;
        startService(loadIntent);
        // The queued load for this name is now running, so it must not be started again when the
        // next save ends.
        if (filename.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * Returns the current cache's directory path.
     */
    public final String getCacheDirectory() {
        // cacheMap becomes null in onDestroy; this and the other accessors below then return "",
        // false, an empty item or do nothing.
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    /**
     * Returns the cached item's path.
     */
    public final String getItemPath(String key) {
        if (cacheMap != null) return cacheMap.getPath(key);
        return "";
    }

    /**
     * Returns the cached item's temporary path (temp file before the downloaded file has been moved to final file name).
     * @param key The URL key for the item.
     */
    public final String getTempPath(String key) {
        if (cacheMap != null) return cacheMap.getTempPath(key);
        return "";
    }

    /**
     * Sets the cache status of an item.
     * @param from_uri The URL key of the item.
     * @param status The desired status.
     */
    public final void setItemStatus(String from_uri, CacheItem.ItemStatus status) {
        // Status changes reach statusCallback through the map, which broadcasts them and marks the
        // cache as changed.
        if (cacheMap != null) cacheMap.setStatus(from_uri, status);
    }

    /**
     * Sets the progress and cache status of an item.
     * @param from_uri The URL key of the item.
     * @param progress The progress percentage.
     * @param status The desired status.
     */
    public final void setItemProgressStatus(String from_uri, int progress, CacheItem.ItemStatus status) {
        if (cacheMap != null) cacheMap.setProgressStatus(from_uri, progress, status);
    }

    /**
     * Sets the progress of an item.
     * @param from_uri The URL key of the item.
     * @param progress The progress percentage.
     */
    public final void setItemProgress(String from_uri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(from_uri, progress);
    }

    /**
     * Sets the flag value of an item.
     * @param from_uri The URL key of the item.
     * @param flag Whether to set or clear the flag.
     */
    public final void setItemFlag(String from_uri, boolean flag) {
        // The flag is stored through setDownloaded, the same mark the downloader receiver sets on
        // DOWNLOADED and deleteItem clears.
        if (cacheMap != null) cacheMap.setDownloaded(from_uri, flag);
    }

    /**
     * Starts a download operation.
     * @param from_uri The URL to download.
     */
    public final boolean downloadItem(String from_uri) {
        // No overwrite, no autoplay and no playback intent.
        return download(from_uri, false, false, null);
    }

    /**
     * Starts a download operation.
     * @param from_uri The URL to download.
     * @param overwrite Whether to overwrite the destination file.
     * @param autoplay Whether to automatically play when this item has been downloaded.
     * @param autoplayIntent The {@link PendingIntent} that will start playback.
     */
    public final boolean download(String from_uri, boolean overwrite,
                                  boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight reports success without queueing a second download, even when
        // overwrite is set.
        if (isPending(from_uri)) return true;

        if (cacheMap == null || from_uri == null || from_uri.length() == 0) return false;

        // Without overwrite, a cached item whose file still exists is only marked READY and
        // announced with ALREADY_IN_CACHE; if the file is gone the code goes on to download it
        // again.
        if (!overwrite && cacheMap.isCached(from_uri)) {

            String toPath = cacheMap.getPath(from_uri);
            File file = new File(toPath);

            if (file.exists()) {

                cacheMap.setStatus(from_uri, CacheItem.ItemStatus.READY);

                broadcastAlreadyInCache(from_uri, toPath);

                return true;
            }
        }

        // Returning before any status change leaves an offline request's item as it was.
        if (!ConnectivityChecker.isConnected()) return false;

        // QUEUED goes through statusCallback, which broadcasts it and bumps lastChangeTime.
        cacheMap.setStatus(from_uri, CacheItem.ItemStatus.QUEUED);

        // mkdirs returns false when the directory already exists; its result is not checked here.
        File destinationDir = new File(cacheMap.getDirectory());
        destinationDir.mkdirs();

        // A new path is created and stored even on overwrite; the intent reads it back from the
        // map.
        String toPath = cacheMap.createPath(from_uri);
        cacheMap.setPath(from_uri, toPath);

        Intent downloadIntent = new Intent(
            AudioCacheService.this, FileDownloader.class);

        downloadIntent.putExtra(EXTRA_FROM_URI, from_uri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from_uri));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The file current at request time travels with the download, so the receiver can tell
        // whether the result still belongs to the current file and, if not, hand it to
        // AudioCacheUpdater.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

        if (autoplayIntent != null)
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);

        // text/html is the single unacceptable MIME type sent to the downloader.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");

        downloadIntent.putStringArrayListExtra(
            EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

        // Only a download that is really started holds the notification; the early returns above
        // take no holder, so onItemFinished still reaches zero.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("").build());
        startService(downloadIntent);

        // Added after the service starts; the DOWNLOADING broadcast adds it again, which the set
        // ignores.
        addPending(from_uri);

        return true;
    }

    /**
     * Starts a delete operation.
     * @param from_uri The URI of the item to delete.
     */
    public final boolean deleteItem(final String from_uri) {
        // Returns false when there is no map, no URI or the item is not cached; true means a
        // delete was handled or started, not that the file is gone.
        if (cacheMap == null || from_uri == null || from_uri.length() == 0) return false;

        if (!cacheMap.isCached(from_uri)) return false;

        final String path = cacheMap.getPath(from_uri);

        // An empty path returns true with nothing changed.
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The callback reads the cacheMap field when the task finishes, so it marks the
                // item in whichever map is current by then. On success the item is marked not
                // downloaded and READY and DELETED is broadcast; on failure ERROR is broadcast
                // with the path.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    @Override
                    public void onDeleteFinished(boolean result) {
                        if (result) {
                            cacheMap.setDownloaded(from_uri, false);
                            cacheMap.setStatus(from_uri, CacheItem.ItemStatus.READY);
                            broadcastDeleted(from_uri, path);
                        } else {
                            broadcastErrorMessage(from_uri,
                                getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // A file already missing is marked the same way at once, but no DELETED broadcast
                // is sent.
                cacheMap.setDownloaded(from_uri, false);
                cacheMap.setStatus(from_uri, CacheItem.ItemStatus.READY);
            }
        }

        return true;
    }

    /**
     * Cancels a queued or running download.
     * @param from_uri The URI of the item being downloaded.
     */
    public final void cancelDownload(String from_uri) {
        if (cacheMap == null || from_uri == null || from_uri.length() == 0) return;

        // Only QUEUED or DOWNLOADING items are cancelled; any other status makes this a no-op.
        CacheItem.ItemStatus status = cacheMap.getStatus(from_uri);
        if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
            // An explicit intent with an action and FileDownloader as the component; the outcome
            // returns as a CANCELLED broadcast to FileDownloaderReceiver.
            Intent cancelIntent = new Intent(
                "com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);

            cancelIntent.putExtra(EXTRA_FROM_URI, from_uri);
            cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

            startService(cancelIntent);
        }
    }

    /**
     * Returns the cache item for a key, or an empty item if there is no cache.
     */
    public final CacheItem getItem(String key) {
        // CacheItem.empty() stands in for a missing map, so callers get an item rather than null.
        if (cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Returns whether the current cache contains the key.
     */
    public final boolean containsItem(String key) {
        if (cacheMap != null) return cacheMap.containsKey(key);
        return false;
    }

    /**
     * Returns whether the item is marked as cached.
     */
    public final boolean isItemCached(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    /**
     * Sets the current cache file.
     * @param filename The filename of the current cache dataset.
     */
    public final void setCurrentFile(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) return;
            // No current file yet: the present map is folded into the new file's data, so items
            // added before any file was chosen survive, and no save is attempted as there is no
            // name to save under.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCurrentFile(filename, true);
                return;
            }
            // Switching from file "a" to "b": a's map is stored and saved under "a", then b's map
            // is adopted if loaded, else an empty map stands in while b loads, with no merge so
            // the two files stay apart.
            putCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }

        switchCurrentFile(filename, false);
    }

    /**
     * Merges the specified cache dataset into the current cache file.
     * @param filename The filename of the dataset.
     */
    public final void mergeAndDelete(String filename) {
        // filename must not be null; an empty name is ignored.
        if (filename.length() <= 0) return;

        if (filename != null && filename.length() > 0) {
            SharedPreferences settings =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

            // A name flagged by markNotFound was already merged or reported missing, so no load is
            // started for it.
            if (settings != null &&
                settings.getBoolean(PREFERENCES_NOTFOUND_PREFIX + filename, false))
                return;
        }

        // Merging the current file into itself is skipped. The load carries the merge flag, so its
        // LOADED result goes to mergeIntoCurrent; loadingFileName is not set for merge loads.
        if (!filename.equals(currentFileName)) {
            Intent merge = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            merge.putExtra(EXTRA_FILENAME, filename);
            merge.putExtra(EXTRA_MERGE_AND_DELETE, true);

            startService(merge);
        }
    }

    /**
     * True only when a status change or load happened after the last successful save; a cancelled
     * or failed save leaves it true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        // Each broadcast built here carries the DEFAULT category, as do the filters registered in
        // onCreate.
        Intent changeIntent = new Intent();
        changeIntent.setAction(DOWNLOADED_BROADCAST);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        changeIntent.putExtra(EXTRA_FROM_URI, from_uri);
        changeIntent.putExtra(EXTRA_TO_PATH, to_path);

        localBroadcastManager.sendBroadcast(changeIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent changeIntent = new Intent();
        changeIntent.setAction(LOADED_BROADCAST);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        changeIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(changeIntent);
    }

    final void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent changeIntent = new Intent();
        changeIntent.setAction(ALREADY_IN_CACHE_BROADCAST);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        changeIntent.putExtra(EXTRA_FROM_URI, from_uri);
        changeIntent.putExtra(EXTRA_TO_PATH, to_path);

        localBroadcastManager.sendBroadcast(changeIntent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent changeIntent = new Intent();
        changeIntent.setAction(DELETED_BROADCAST);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        changeIntent.putExtra(EXTRA_FROM_URI, uri);
        changeIntent.putExtra(EXTRA_TO_PATH, path);

        localBroadcastManager.sendBroadcast(changeIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent changeIntent = new Intent();
        changeIntent.setAction(CANCELLED_BROADCAST);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        changeIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * Sends an empty EXTRA_FILE and no message, for errors with no item or text to report.
     */
    final void broadcastError() {
        Intent changeIntent = new Intent();
        changeIntent.setAction(ERROR_BROADCAST);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        changeIntent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * Callers here pass an item URI as the first argument; it goes into EXTRA_FILE next to the
     * message.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent changeIntent = new Intent();
        changeIntent.setAction(ERROR_BROADCAST);
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        changeIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        changeIntent.putExtra(EXTRA_FILE, filename);

        localBroadcastManager.sendBroadcast(changeIntent);
    }

    /**
     * Optional listener that is also notified of item status changes.
     */
    private CacheStatusListener statusListener;

    /**
     * Called when a cache item status change occurs and broadcasts it via {@link #localBroadcastManager}.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            // Every status change, including DOWNLOADING and progress-driven ones, counts as an
            // unsaved change.
            lastChangeTime = System.currentTimeMillis();

            Intent changeIntent = new Intent();
            changeIntent.setAction(STATUS_CHANGE_BROADCAST);
            changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status travels as the enum constant's name string.
            changeIntent.putExtra(EXTRA_STATUS, status.name());
            changeIntent.putExtra(EXTRA_FILE, key);

            localBroadcastManager.sendBroadcast(changeIntent);

            // statusListener is called after the broadcast, and only when one is set.
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Broadcast receiver for receiving events from {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action is checked in turn; since an intent has one action, at most one branch
            // runs.
            String action = intent.getAction();

            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was requested for the file that is current now; after a
            // switch, results for the old file are handled here only if the current map also holds
            // the URI.
            final boolean isCurrent = filename != null && filename.equals(currentFileName);

            if ("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Events for a URI the current map does not hold and from a non-current file are
                // ignored.
                if (uri == null || uri.length() <= 0 || (!isCurrent && !cacheMap.containsKey(uri))) return;
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);

                // Marks the URI in flight; if download() already added it the set stays unchanged.
                addPending(uri);

                Intent changeIntent = new Intent();
                changeIntent.setAction(DOWNLOADING_BROADCAST);
                changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                changeIntent.putExtra(EXTRA_FROM_URI, uri);
                changeIntent.putExtra(EXTRA_TO_PATH, toPath);

                localBroadcastManager.sendBroadcast(changeIntent);
            }
            if ("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) return;
                // The current map is updated when the result belongs to the current file or the
                // map holds the URI anyway.
                if (isCurrent || cacheMap.containsKey(uri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        // A cancelled PendingIntent throws CanceledException, which is swallowed
                        // so the rest of the handling still runs.
                        if (autoplay != null) try {
                            autoplay.send();
                        } catch (PendingIntent.CanceledException ce) {
                            // PendingIntent.send() raises PendingIntent.CanceledException.
                        }
                    }

                    // Read before removePending, which clears what isPending checks. A
                    // current-file result always releases one holder, so the count taken in
                    // download() is given back.
                    boolean pendingRemoved = isCurrent || isPending(uri);
                    removePending(uri);

                    // Sent before onItemFinished, so listeners learn of the download before a
                    // possible save.
                    broadcastDownloaded(uri, toPath);

                    if (pendingRemoved) onItemFinished();
                }

                // For a file that is no longer current, AudioCacheUpdater writes the result into
                // that file, started as a foreground service with all downloader extras plus name,
                // key and path. When the current map also held the URI, both updates happen and
                // the updater's later SAVED only rebroadcasts, since the URI is no longer pending.
                if (!isCurrent) {
                    String output = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null && !filename.isEmpty()
                        && uri != null && !uri.isEmpty()
                        && output != null && !output.isEmpty()) {
                        Intent updaterIntent = new Intent(
                            "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);

                        if (intent != null) updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra(EXTRA_KEY, uri);
                        updaterIntent.putExtra(EXTRA_PATH, output);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0 || (!isCurrent && !cacheMap.containsKey(uri))) return;
                // Absent extras read as 0. With 5000000 of 10000000 bytes the bar shows half done.
                long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                // Only the file name, not the full path, is shown in the notification text.
                String fileName = toPath != null ? fileNameOf(toPath) : "";

                Notification notification = getNotificationBuilder()
                    .setContentText(fileName)
                    .setProgress((int)totalBytes, (int)progressBytes, false)
                    .build();

                // Reuses the foreground notification's id, so this updates the same notification
                // in place; the builder is shared, so the text persists until the next download
                // resets it.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0 || (!isCurrent && !cacheMap.containsKey(uri))) return;
                // The item is marked CANCELLED whether or not it was pending; a holder is released
                // only for the current file or a pending URI.
                cacheMap.setStatus(uri, CacheItem.ItemStatus.CANCELLED);

                if (isCurrent || isPending(uri)) {
                    removePending(uri);
                    onItemFinished();
                }
            }
            if ("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0 || (!isCurrent && !cacheMap.containsKey(uri))) return;
                // The sender's message is passed on when present, else a generic error goes out;
                // the holder is released as for cancellation.
                cacheMap.setStatus(uri, CacheItem.ItemStatus.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(uri, errorMessage);
                } else {
                    broadcastError();
                }

                if (isCurrent || isPending(uri)) {
                    removePending(uri);
                    onItemFinished();
                }
            }
        }
    }

    /**
     * Broadcast receiver for receiving events from {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the result for the save in flight is accepted; results for any other name are
            // ignored.
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) return;
                // The save counts from when its result arrives, so a change stamped between the
                // save's start and this point is treated as saved.
                lastSaveTime = System.currentTimeMillis();

                Intent changeIntent = new Intent();
                changeIntent.setAction(SAVED_BROADCAST);
                changeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                changeIntent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(changeIntent);

                // Cleared so a new save for any name may start.
                savingFileName = "";

                // A load waiting on this save starts now.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    AudioCacheService.this.startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
            // lastSaveTime is left alone, so the changes still count as unsaved and the next
            // saveIfChanged tries again.
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) return;

                broadcastCancelled(filename);
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    AudioCacheService.this.startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
            // Handled like a cancellation, but reported as a generic error.
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFileName)) return;

                broadcastError();
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    AudioCacheService.this.startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Broadcast receiver for receiving events from a {@link AudioCacheLoader} task.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) return;

                final boolean mergeAndDelete = intent.getBooleanExtra(
                    EXTRA_MERGE_AND_DELETE, false);
                // A merge load does not touch loadingFileName, and a refused merge sends no
                // broadcast.
                if (mergeAndDelete) {
                    if (mergeIntoCurrent(filename)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // Merging folds items changed during loading into the loaded map instead of
                    // losing them.
                    switchCurrentFile(filename, true);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // Marked as changed so the merged result is saved on the next saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    loadingFileName = "";
                }
            }
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight can be cancelled; loadingFileName is cleared so it may
                // be requested again.
                if (filename == null || !filename.equals(loadingFileName)) return;

                broadcastCancelled(filename);
                loadingFileName = "";
            }
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra(
                    EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFileName)) return;

                    broadcastError();
                    loadingFileName = "";
                }
            }
            // Errors from merge loads are not reported; other errors are reported only for the
            // load in flight.
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra(
                    EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename == null || !filename.equals(loadingFileName)) return;

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which downloads for non-current files were handed
     * to; only a URI still pending releases a foreground holder.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0) return;
                String path = intent.getStringExtra(EXTRA_PATH);
                // Autoplay is honored here too, since the downloader receiver only plays items the
                // current map handles.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplay != null) try {
                        autoplay.send();
                    } catch (PendingIntent.CanceledException ce) {
                        // PendingIntent.send() raises PendingIntent.CanceledException.
                    }
                }
                // A URI already finished by the downloader receiver is no longer pending, so only
                // DOWNLOADED is sent again and the count is not taken down twice.
                if (isPending(uri)) {
                    removePending(uri);
                    broadcastDownloaded(uri, path);
                    onItemFinished();
                } else {
                    broadcastDownloaded(uri, path);
                }
            }
            // Cancelled and failed updates only release the foreground holder; no broadcast is
            // sent.
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    removePending(uri);
                    onItemFinished();
                }
            }
            if ("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    removePending(uri);
                    onItemFinished();
                }
            }
        }
    }


    /**
     * Built once and reused for every update, so content text and progress persist between calls;
     * setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the receivers below register through it and every broadcast method
        // uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; this one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared AudioCacheMap.EMPTY instance, compared by reference, is
        // replaced with a fresh map before a listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

        // Attaching here means status changes made before onCreate were not broadcast.
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter updateIntentFilter =
                new IntentFilter("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.DOWNLOADED");

            updateIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.DOWNLOADING");
            updateIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.PROGRESS");
            updateIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.CANCELLED");
            updateIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, updateIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter =
                new IntentFilter("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.SAVED");

            saverIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Reset with registration so a stale name cannot block the first save of this
                // instance.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter =
                new IntentFilter("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.LOADED");

            loaderIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Reset likewise so a stale name cannot block the first load.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter =
                new IntentFilter("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.SAVED");

            updaterIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start intent must carry an action; START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        String action = intent.getAction();
        // START and SET_ITEM need no handling here.
        if (action.equals(SAVE_CACHE_ACTION)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // With no name given and no current file, there is nothing to save.
                if (currentFileName == null || currentFileName.length() <= 0) return START_NOT_STICKY;
                filename = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        if (LOAD_CACHE_ACTION.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // With no name given and no current file, there is nothing to load.
                if (currentFileName == null || currentFileName.length() <= 0) return START_NOT_STICKY;
                filename = currentFileName;
            }

            startLoader(filename);
        }
        if (DOWNLOAD_ACTION.equals(action)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is dropped; failures appear only through status and error
            // broadcasts.
            download(from_uri, overwrite, autoplay, autoplayIntent);
        }
        if (DELETE_ACTION.equals(action)) {
            String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(from_uri);
        }

        // The service is not recreated after being killed, so pending work is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so no late broadcast reaches the map after it is set to
        // null.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver is started while cacheMap is still set; startSaver has stored the map in the
        // static table, so the saver can still reach it after this instance is gone.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static table, so its listeners are detached to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
}

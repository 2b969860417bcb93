package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a download finished for a cache file other than the current one:
 * it marks the item downloaded in that file's index and saves it. It is started with
 * startForegroundService, so it runs in the foreground under a small notification.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String SAVED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.SAVED";
    static final String CANCELLED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ERROR_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 3;

    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

        String action;
        try {
            // A map the service still holds for that file is changed too, since the service
            // would use it, and save it, instead of the file.
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) cache = AudioCacheLoader.read(this, filename);

            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

            AudioCacheSaver.write(this, filename, cache);
            action = SAVED_BROADCAST;
        } catch (FileNotFoundException e) {
            // The index is gone, e.g. merged and deleted: there is nothing to record it in.
            action = CANCELLED_BROADCAST;
        } catch (IOException | JSONException e) {
            action = ERROR_BROADCAST;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        broadcaster.sendBroadcast(result);
    }
}

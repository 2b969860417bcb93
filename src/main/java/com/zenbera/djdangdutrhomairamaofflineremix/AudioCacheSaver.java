package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService that writes the {@link AudioCacheMap} published under a file name to the app's
 * private file of that name. It is started with startForegroundService, so it runs in the
 * foreground under a small notification.
 */
public class AudioCacheSaver extends IntentService {

    static final String SAVED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.SAVED";
    static final String CANCELLED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.CANCELLED";
    static final String ERROR_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheSaver.broadcast.ERROR";

    /**
     * The channel {@link AudioCacheService} creates.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 2;

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    static void write(Context context, String filename, AudioCacheMap cache)
        throws IOException, JSONException {
        String json = cache.toJson();
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The notification a foreground cache service runs under.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.saving_audio_cache))
            .setSmallIcon(android.R.drawable.ic_menu_save)
            .setOngoing(true)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);

        // A map withdrawn from the service since the save was requested is not saved.
        String action = CANCELLED_BROADCAST;
        if (cache != null) {
            try {
                write(this, filename, cache);
                action = SAVED_BROADCAST;
            } catch (IOException | JSONException e) {
                action = ERROR_BROADCAST;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }
}

/*
 * Loads a saved cache index on a worker thread. onHandleIntent takes the file name from the
 * intent, read() pulls the whole private file into memory and parses it with the default cache
 * capacity, and the parsed map is handed to AudioCacheService. A local broadcast then reports the
 * outcome, carrying the file name and the merge-and-delete flag copied from the request, so a
 * receiver can tell which request it answers.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the app's private file of a given name into an {@link AudioCacheMap}
 * and publishes it with {@link AudioCacheService#putCacheMap}.
 */
public class AudioCacheLoader extends IntentService {

    static final String LOADED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.AudioCacheLoader.broadcast.ERROR";

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the map written by {@link AudioCacheSaver#write}. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename)
        throws IOException, JSONException {
        // The bytes are decoded only after the whole file is read, so a UTF-8 character split
        // across two 8192-byte reads still decodes correctly.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"),
            AudioCacheService.getDefaultCacheSize());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

        String action;
        try {
            // The map is published only when reading and parsing both succeed; on any exception
            // the service is given nothing.
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = LOADED_BROADCAST;
        } catch (FileNotFoundException e) {
            action = FILE_NOT_FOUND_BROADCAST;
        } catch (IOException | JSONException e) {
            action = ERROR_BROADCAST;
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // A request without the flag is answered with false.
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        broadcaster.sendBroadcast(result);
    }
}

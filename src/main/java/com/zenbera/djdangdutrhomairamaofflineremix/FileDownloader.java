package com.zenbera.djdangdutrhomairamaofflineremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads one URI at a time on its worker thread for
 * {@link AudioCacheService}. A download is written to the item's temporary file and renamed to
 * its path when complete. Every result is a local broadcast carrying back all extras of the
 * request.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL =
        "com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.action.CANCEL";

    static final String DOWNLOADING_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.CANCELLED";
    static final String ERROR_BROADCAST =
        "com.zenbera.djdangdutrhomairamaofflineremix.FileDownloader.broadcast.ERROR";

    /**
     * Least time between two progress broadcasts. The first read is always reported.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The time of the last cancel request for each URI. A download requested at or before that
     * time is cancelled; one requested later is not. Written on the main thread by
     * onStartCommand and read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is seen here, on the main thread, so the download running on the worker thread
        // stops at its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (uri == null || uri.length() == 0) {
            broadcastError(intent, getString(R.string.download_no_uri));
            return;
        }
        long requestTime = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, requestTime)) {
            broadcast(CANCELLED_BROADCAST, intent);
            return;
        }

        broadcast(DOWNLOADING_BROADCAST, intent);

        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_http_error, code));
                return;
            }

            // Only the media type is compared, without parameters such as "; charset=utf-8".
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(
                AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null
                && unacceptable.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent,
                    getString(R.string.download_unacceptable_type, contentType));
                return;
            }

            // A total of 0 means the size is unknown.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                tempFile.delete();
                broadcast(CANCELLED_BROADCAST, intent);
                return;
            }

            if (!tempFile.renameTo(new File(toPath))) throw new IOException(toPath);

            broadcast(DOWNLOADED_BROADCAST, intent);
        } catch (IOException e) {
            tempFile.delete();
            broadcastError(intent, getString(R.string.download_failed, e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * Sends the action with all extras of the request, which carry back the URI, the path, the
     * cache file name and the autoplay flag and intent.
     */
    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(resultIntent(action, request));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent result = resultIntent(PROGRESS_BROADCAST, request);
        result.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
        result.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(result);
    }

    private void broadcastError(Intent request, String message) {
        Intent result = resultIntent(ERROR_BROADCAST, request);
        result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(result);
    }

    private static Intent resultIntent(String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }
}

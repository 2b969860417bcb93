package com.zenbera.djdangdutrhomairamaofflineremix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one track's URL through the bound {@link AudioCacheService} and follows it through the
 * service's broadcasts until it ends, with exactly one {@link DownloadListener#onDownloaded}.
 */
public class Downloader {

    /** Status code of a failed download. */
    static final int STATUS_ERROR = -1;
    /** Status code of a cancelled download. */
    static final int STATUS_CANCELLED = -3;
    /** Status code while the file is downloading. */
    static final int STATUS_DOWNLOADING = 1;

    public interface DownloadListener {
        void onDownloaded(DownloadResult result);

        void onStatus(String message, int code);
    }

    private final Context context;
    private final String url;
    private final DownloadListener listener;
    private final LocalBroadcastManager broadcastManager;
    /** Set when the service marks the item ERROR; its ERROR broadcast, which follows, says why. */
    private boolean failed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioCacheService.ERROR_BROADCAST.equals(action)) {
                if (!failed) return;
                String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                fail(message, STATUS_ERROR);
                return;
            }
            if (AudioCacheService.STATUS_CHANGE_BROADCAST.equals(action)) {
                if (!url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) return;
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                if (CacheItem.ItemStatus.ERROR.name().equals(status)) {
                    failed = true;
                } else if (CacheItem.ItemStatus.CANCELLED.name().equals(status)) {
                    fail(Downloader.this.context.getString(R.string.download_cancelled), STATUS_CANCELLED);
                }
                return;
            }
            if (!url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) return;
            if (AudioCacheService.DOWNLOADING_BROADCAST.equals(action)) {
                listener.onStatus(Downloader.this.context.getString(R.string.status_downloading), STATUS_DOWNLOADING);
            } else {
                // DOWNLOADED or ALREADY_IN_CACHE
                finish(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            }
        }
    };

    /**
     * Starts the download at once.
     */
    Downloader(Context context, AudioCacheService service, String url, DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
        broadcastManager = LocalBroadcastManager.getInstance(context);

        IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADING_BROADCAST);
        filter.addAction(AudioCacheService.DOWNLOADED_BROADCAST);
        filter.addAction(AudioCacheService.ALREADY_IN_CACHE_BROADCAST);
        filter.addAction(AudioCacheService.STATUS_CHANGE_BROADCAST);
        filter.addAction(AudioCacheService.ERROR_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        if (service == null || !service.downloadItem(url)) {
            fail(context.getString(R.string.download_not_started), STATUS_ERROR);
        }
    }

    private void fail(String message, int code) {
        if (message == null || message.length() == 0) message = context.getString(R.string.download_not_completed);
        listener.onStatus(message, code);
        finish(null);
    }

    private void finish(String path) {
        broadcastManager.unregisterReceiver(receiver);
        listener.onDownloaded(new DownloadResult(url, path));
    }
}

/*
 * Passes a finished download for one audio item to the player activity, and stores the message of
 * a cancelled or failed download in the activity's downloadError field.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1610593187_768b64e6a6 outer;
    final AudioItem item;

    AudioItemDownloadListener(Audioplayer_1610593187_768b64e6a6 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.outer.onDownloadResult(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other status code leaves downloadError as it was.
        if (code == Downloader.STATUS_CANCELLED || code == Downloader.STATUS_ERROR) {
            this.outer.downloadError = message;
        }
    }
}

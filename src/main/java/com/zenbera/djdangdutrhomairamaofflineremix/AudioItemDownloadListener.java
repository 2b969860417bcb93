package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Download listener bound to one activity and one audio item.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1610593187_768b64e6a6 outer;
    final AudioItem item;

    AudioItemDownloadListener(Audioplayer_1610593187_768b64e6a6 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override // com.zenbera.djdangdutrhomairamaofflineremix.Downloader.DownloadListener
    public final void onDownloaded(DownloadResult msg) {
        this.outer.onDownloadResult(this.item, msg);
    }

    @Override // com.zenbera.djdangdutrhomairamaofflineremix.Downloader.DownloadListener
    public final void onStatus(String str, int code) {
        // Only codes -3 and -1 store the message as the activity's download error. All other codes
        // are ignored.
        if (code == -3 || code == -1) {
            this.outer.downloadError = str;
        }
    }
}

/*
 * Forwards download events for one audio item to the player: the finished result goes to
 * onDownloadResult with that item, and cancel or error messages are kept on the player.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class Audioplayer_1610596314_1bcacbf9a4_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1610596314_1bcacbf9a4 outer;
    final AudioItem item;

    Audioplayer_1610596314_1bcacbf9a4_DownloadListener(Audioplayer_1610596314_1bcacbf9a4 player, AudioItem item)
    {
        this.outer = player;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        this.outer.onDownloadResult(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Any other status code leaves the stored message untouched.
        if ((code == Downloader.STATUS_CANCELLED) || (code == Downloader.STATUS_ERROR))
            this.outer.downloadErrorMessage = message;
    }
}

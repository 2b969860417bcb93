package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Download listener tied to one player and one item.
 */
final class Audioplayer_1610596314_1bcacbf9a4_DownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1610596314_1bcacbf9a4 outer;
    final AudioItem item;

    Audioplayer_1610596314_1bcacbf9a4_DownloadListener(Audioplayer_1610596314_1bcacbf9a4 paramPodcastPlayer, AudioItem paramAudioItem)
    {
        this.outer = paramPodcastPlayer;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult paramDownloadResult)
    {
        // Passes the result on to the player together with the item it belongs to.
        this.outer.onDownloadResult(this.item, paramDownloadResult);
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        // Only codes -3 and -1 keep their message, and each overwrites the one before.
        if ((paramInt == -3) || (paramInt == -1))
            this.outer.downloadErrorMessage = paramString;
    }
}

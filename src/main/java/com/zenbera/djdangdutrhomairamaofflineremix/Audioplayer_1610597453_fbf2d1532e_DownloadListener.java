package com.zenbera.djdangdutrhomairamaofflineremix;

final class Audioplayer_1610597453_fbf2d1532e_DownloadListener
  implements Downloader.DownloadListener
{
  final Audioplayer_1610597453_fbf2d1532e activity;
  final AudioItem item;

  Audioplayer_1610597453_fbf2d1532e_DownloadListener(Audioplayer_1610597453_fbf2d1532e paramAudioplayer_1610597453_fbf2d1532e, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer_1610597453_fbf2d1532e;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult paramDownloadResult)
  {
    this.activity.onDownloadResult(this.item, paramDownloadResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 record the message in downloadError; every other code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.downloadError = paramString;
  }
}

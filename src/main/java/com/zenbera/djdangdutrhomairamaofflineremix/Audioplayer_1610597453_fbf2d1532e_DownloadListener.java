/*
 * Routes download events to the player activity: a finished download goes back with the item it
 * was started for, and a cancel or error status stores its message.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class Audioplayer_1610597453_fbf2d1532e_DownloadListener
  implements Downloader.DownloadListener
{
  final Audioplayer_1610597453_fbf2d1532e activity;
  final AudioItem item;

  Audioplayer_1610597453_fbf2d1532e_DownloadListener(Audioplayer_1610597453_fbf2d1532e player, AudioItem item)
  {
    this.activity = player;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    this.activity.onDownloadResult(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Other status codes are ignored, so downloadError keeps its earlier value.
    if ((code == Downloader.STATUS_CANCELLED) || (code == Downloader.STATUS_ERROR))
      this.activity.downloadError = message;
  }
}

package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * How a {@link Downloader} ended: the track's URL and its downloaded file, or no path when the
 * download failed or was cancelled.
 */
public class DownloadResult {
    public final String url;
    public final String path;

    DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}

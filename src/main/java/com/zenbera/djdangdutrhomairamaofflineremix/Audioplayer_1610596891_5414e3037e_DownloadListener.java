package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Download listener for one item. Results are passed back to the outer class through onDownloadResult.
 */
final class Audioplayer_1610596891_5414e3037e_DownloadListener implements Downloader.DownloadListener {
	final Audioplayer_1610596891_5414e3037e outer;
	final AudioItem item;

	Audioplayer_1610596891_5414e3037e_DownloadListener(final Audioplayer_1610596891_5414e3037e outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onDownloaded(final DownloadResult result) {
		outer.onDownloadResult(item, result);
	}

	@Override
	public void onStatus(final String message, final int code) {
		// Only the cancelled and error codes record the message as downloadError. Other codes are
		// ignored here.
		if (code == Downloader.STATUS_CANCELLED || code == Downloader.STATUS_ERROR) {
			outer.downloadError = message;
		}
	}
}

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
	public void onStatus(final String url, final int duration) {
		// Only durations -3 and -1 record the URL as errorUrl. Other values are ignored here.
		if (duration == -3 || duration == -1) {
			outer.errorUrl = url;
		}
	}
}

package com.zenbera.djdangdutrhomairamaofflineremix;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Unlike the track-info callback and the no-info runnable, it
 * leaves the info fields and trackInfoReady unchanged and does not show dialog 2.
 */
final class Audioplayer_1610596891_5414e3037e_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1610596891_5414e3037e outer;

	Audioplayer_1610596891_5414e3037e_TrackInfoErrorRunnable(final Audioplayer_1610596891_5414e3037e outer) {
		this.outer = outer;
	}

	@Override
	public void run() {
		outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

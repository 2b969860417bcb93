package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Gives the same dialog as the track-info callback without track info: artist, album, year and
 * comment are blanked. Unlike the callback, dropTrackInfoDialog runs before the fields are filled
 * and before trackInfoReady is set.
 */
final class Audioplayer_1610596891_5414e3037e_NoTrackInfoRunnable implements Runnable {
	final Audioplayer_1610596891_5414e3037e outer;
	final AudioItem item;

	Audioplayer_1610596891_5414e3037e_NoTrackInfoRunnable(final Audioplayer_1610596891_5414e3037e outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
		outer.endTrackInfoRequest();
		outer.dropTrackInfoDialog();

		outer.infoTitle = item.title;

		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";

		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.composeTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
	}
}

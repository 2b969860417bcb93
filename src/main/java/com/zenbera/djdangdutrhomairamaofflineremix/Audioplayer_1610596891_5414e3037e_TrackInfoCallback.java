/*
 * Finishes a track-info request for one item. It closes the reading dialog and ends the request,
 * then fills the outer player's info fields from the result. Artist, album and year are blanked
 * when no info arrived. It then composes the text and shows the track-info dialog.
 */
package com.zenbera.djdangdutrhomairamaofflineremix;

final class Audioplayer_1610596891_5414e3037e_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1610596891_5414e3037e outer;
	final AudioItem item;

	Audioplayer_1610596891_5414e3037e_TrackInfoCallback(final Audioplayer_1610596891_5414e3037e outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(AbstractAudioplayer.DIALOG_READING_TRACK_INFO);
		outer.endTrackInfoRequest();

		outer.infoTitle = item.title;

		// A null result leaves the same fields blank as the no-info path, while the title and
		// description still come from the item.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}

		outer.infoComment = "";
		outer.infoDescription = item.description;

		outer.composeTrackInfo();
		// trackInfoReady is set before dropTrackInfoDialog and showDialog(2) run.
		outer.trackInfoReady = true;
		outer.dropTrackInfoDialog();
		outer.showDialog(AbstractAudioplayer.DIALOG_TRACK_INFO);
	}
}

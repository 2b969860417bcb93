package com.zenbera.djdangdutrhomairamaofflineremix;

/**
 * Gives the same dialog as $17 without track info: artist, album, year and comment are blanked.
 * Unlike $17, access$5500 runs before the fields are filled and before trackInfoReady is set.
 */
final class Audioplayer_1610596891_5414e3037e$18 implements Runnable {
	final Audioplayer_1610596891_5414e3037e outer;
	final AudioItem item;

	Audioplayer_1610596891_5414e3037e$18(final Audioplayer_1610596891_5414e3037e outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Audioplayer_1610596891_5414e3037e.access$5300(outer);
		Audioplayer_1610596891_5414e3037e.access$5500(outer);

		outer.infoTitle = item.title;

		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";

		outer.infoComment = "";
		outer.infoDescription = item.description;

		Audioplayer_1610596891_5414e3037e.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}

/*
 * Shows track details for one AudioItem on its outer player. The six track fields are set, pushed
 * with updateTrackInfo and marked shown, then dialog 2 opens. Title and description always come
 * from the item, and artist, album and genre from trackInfo.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604460877_ad86aedf68_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1604460877_ad86aedf68 outer;
	final AudioItem item;

	Audioplayer_1604460877_ad86aedf68_TrackInfoListener(Audioplayer_1604460877_ad86aedf68 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Removes dialog 3 before dialog 2 is shown.
		outer.removeDialog(3);
		outer.hideProgress();
		outer.trackTitle = item.title;
		// A null trackInfo gives empty strings, so no value from a previous track is left behind.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.showTrackInfo = true;
		outer.refreshControls();
		outer.showDialog(2);
	}
}

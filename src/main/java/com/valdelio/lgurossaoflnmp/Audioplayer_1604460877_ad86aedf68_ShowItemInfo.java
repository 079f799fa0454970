/*
 * Runnable that updates the outer screen with an item's info. It closes one dialog, hides progress
 * and refreshes controls, then sets the title and description, clears artist, album, genre and
 * comment, and opens another dialog.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604460877_ad86aedf68_ShowItemInfo implements Runnable {

	final Audioplayer_1604460877_ad86aedf68 outer;
	final AudioItem item;

	Audioplayer_1604460877_ad86aedf68_ShowItemInfo(Audioplayer_1604460877_ad86aedf68 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideProgress();
		outer.refreshControls();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfo();
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}

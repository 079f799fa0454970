/*
 * Runnable that closes dialog 3, hides progress and refreshes controls, then shows dialog 2 with
 * track info taken only from the item.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604460139_f8f74cae71_ShowItemInfo implements Runnable {
	Audioplayer_1604460139_f8f74cae71_ShowItemInfo(Audioplayer_1604460139_f8f74cae71 player, AudioItem item) {
		owner = player;
		this.item = item;
	}

	@Override
	public final void run() {
		// Get rid of the Please Wait dialog and display info about the track.
		owner.removeDialog(3);
		owner.hideProgress();
		owner.refreshControls();

		owner.infoTitle = item.title;
		// No fetched data is used here, so artist, album, details and extra are cleared rather
		// than keeping values from an earlier track.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoDetails = "";
		owner.infoExtra = "";
		owner.infoDescription = item.description;

		owner.updateTrackInfo();
		owner.showTrackInfo = true;
		owner.showDialog(2);
	}

	final Audioplayer_1604460139_f8f74cae71 owner;
	final AudioItem item;
}

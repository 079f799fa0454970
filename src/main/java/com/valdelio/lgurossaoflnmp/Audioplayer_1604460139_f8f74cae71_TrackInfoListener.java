package com.valdelio.lgurossaoflnmp;

/**
 * Fills the player's info fields for one item and then opens dialog 2.
 */
final class Audioplayer_1604460139_f8f74cae71_TrackInfoListener implements TrackInfoListener {
	Audioplayer_1604460139_f8f74cae71_TrackInfoListener(Audioplayer_1604460139_f8f74cae71 player, AudioItem item) {
		owner = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the wait dialog.
		owner.removeDialog(3);
		owner.hideProgress();

		// Make sure we set the Audioplayer instance variables appropriately, so the data will be displayed properly.
		owner.infoTitle = item.title;

		// A null trackInfo leaves artist, album and details as empty strings rather than null.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoDetails = trackInfo.details;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDetails = "";
		}

		owner.infoExtra = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		// Fields are updated before showDialog so the dialog shows this item's info.
		owner.showTrackInfo = true;
		owner.refreshControls();
		// Show the track info dialog.
		owner.showDialog(2);
	}

	final Audioplayer_1604460139_f8f74cae71 owner;
	final AudioItem item;
}

/*
 * Ties the shared player screen to this snapshot's PlaylistManager, which supplies loading, the
 * broadcast prefix and the current playlist. A fetch result reaches handleFetchResult through the
 * FetchListener. The base method then runs the TrackInfoListener for audio, ShowItemInfo for other
 * content and ShowFetchError for no result; these fill the six track fields.
 */
package com.valdelio.lgurossaoflnmp;

import android.content.Intent;

/**
 * The player screen of snapshot 1604459797_36bad6daff, with the track-info fields that its callbacks set.
 */
public class Audioplayer_1604459797_36bad6daff extends Audioplayer {
	/** The message of the last failed fetch. */
	String fetchMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackLocation, trackDescription;
	boolean trackDetailsShown;

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1604459797_36bad6daff_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix() {
		return Audioplayer_1604459797_36bad6daff_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1604459797_36bad6daff_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected TrackInfoFetcher.FetchListener createFetchListener(AudioItem track) {
		return new Audioplayer_1604459797_36bad6daff_FetchListener(this, track);
	}

	@Override
	void handleFetchResult(AudioItem track, FetchResult result) {
		handleFetchResult(result, new Audioplayer_1604459797_36bad6daff_TrackInfoListener(this, track), new Audioplayer_1604459797_36bad6daff_ShowItemInfo(this, track), new Audioplayer_1604459797_36bad6daff_ShowFetchError(this));
	}

	@Override
	void updateTrackInfo() {
		// Field order is line order in dialog 2, and empty fields are skipped: title "A", artist
		// "" and album "B" give "A", a line break, then "B".
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackLocation, trackDescription);
	}
}

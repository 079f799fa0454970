/*
 * Ties the generic Audioplayer to helpers of the same name prefix. Playlist lookups go to the
 * matching PlaylistManager, and each fetch gets a listener bound to its track. handleFetchResult
 * gives the base overload three callbacks built for that track: a track-info listener, an
 * item-info runnable and a fetch-error runnable.
 */
package com.valdelio.lgurossaoflnmp;

import android.content.Intent;

/**
 * The player screen of snapshot 1604461300_3cb0b48ede, with the track-info fields that its callbacks set.
 */
public class Audioplayer_1604461300_3cb0b48ede extends Audioplayer {
	/** The message of the last failed fetch. */
	String trackErrorMessage;
	/**
	 * The callbacks write all six before calling updateTrackInfo, using empty strings for parts
	 * they lack.
	 */
	String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription;
	boolean trackInfoShown;

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1604461300_3cb0b48ede_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix() {
		return Audioplayer_1604461300_3cb0b48ede_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1604461300_3cb0b48ede_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected TrackInfoFetcher.FetchListener createFetchListener(AudioItem track) {
		return new Audioplayer_1604461300_3cb0b48ede_FetchListener(this, track);
	}

	@Override
	void handleFetchResult(AudioItem track, FetchResult result) {
		handleFetchResult(result, new Audioplayer_1604461300_3cb0b48ede_TrackInfoListener(this, track), new Audioplayer_1604461300_3cb0b48ede_ShowItemInfo(this, track), new Audioplayer_1604461300_3cb0b48ede_ShowFetchError(this));
	}

	@Override
	void updateTrackInfo() {
		// The fields reach the screen only through this call, so callbacks must set them first.
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription);
	}
}

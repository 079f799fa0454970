/*
 * Ties the shared player screen to this snapshot's PlaylistManager and fetch callbacks. The
 * FetchListener keeps error-status and connection-failure messages in fetchMessage and hands
 * results to handleFetchResult. Its base method runs the TrackInfoListener for audio, ShowItemInfo
 * for other content and ShowFetchError for no result; these write the six info fields that
 * updateTrackInfo joins.
 */
package com.valdelio.lgurossaoflnmp;

import android.content.Intent;

/**
 * The player screen of snapshot 1604460139_f8f74cae71, with the track-info fields that its callbacks set.
 */
public class Audioplayer_1604460139_f8f74cae71 extends Audioplayer {
	/** The message of the last failed fetch. */
	String fetchMessage;
	String infoTitle, infoArtist, infoAlbum, infoDetails, infoExtra, infoDescription;
	boolean showTrackInfo;

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1604460139_f8f74cae71_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix() {
		return Audioplayer_1604460139_f8f74cae71_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1604460139_f8f74cae71_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected TrackInfoFetcher.FetchListener createFetchListener(AudioItem track) {
		return new Audioplayer_1604460139_f8f74cae71_FetchListener(this, track);
	}

	@Override
	void handleFetchResult(AudioItem track, FetchResult result) {
		handleFetchResult(result, new Audioplayer_1604460139_f8f74cae71_TrackInfoListener(this, track), new Audioplayer_1604460139_f8f74cae71_ShowItemInfo(this, track), new Audioplayer_1604460139_f8f74cae71_ShowFetchError(this));
	}

	@Override
	void updateTrackInfo() {
		// Both listeners set infoExtra to an empty string, so it adds no line to dialog 2.
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoDetails, infoExtra, infoDescription);
	}
}

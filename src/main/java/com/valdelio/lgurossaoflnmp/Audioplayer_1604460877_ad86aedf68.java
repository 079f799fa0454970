/*
 * Ties the shared player screen to this snapshot's PlaylistManager, which supplies loading, the
 * broadcast prefix and the current playlist. handleFetchResult gives the base method this
 * snapshot's TrackInfoListener, ShowItemInfo and ShowFetchError, for audio, other content and no
 * result respectively. The base method runs whichever one applies on the UI thread.
 */
package com.valdelio.lgurossaoflnmp;

import android.content.Intent;

/**
 * The player screen of snapshot 1604460877_ad86aedf68, with the track-info fields that its callbacks set.
 */
public class Audioplayer_1604460877_ad86aedf68 extends Audioplayer {
	/** The message of the last failed fetch. */
	String fetchStatusMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean showTrackInfo;

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1604460877_ad86aedf68_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix() {
		return Audioplayer_1604460877_ad86aedf68_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1604460877_ad86aedf68_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected TrackInfoFetcher.FetchListener createFetchListener(AudioItem track) {
		return new Audioplayer_1604460877_ad86aedf68_FetchListener(this, track);
	}

	@Override
	void handleFetchResult(AudioItem track, FetchResult result) {
		handleFetchResult(result, new Audioplayer_1604460877_ad86aedf68_TrackInfoListener(this, track), new Audioplayer_1604460877_ad86aedf68_ShowItemInfo(this, track), new Audioplayer_1604460877_ad86aedf68_ShowFetchError(this));
	}

	@Override
	void updateTrackInfo() {
		// Null or empty fields are skipped, so with only title and description set, dialog 2 shows
		// two lines.
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
	}
}

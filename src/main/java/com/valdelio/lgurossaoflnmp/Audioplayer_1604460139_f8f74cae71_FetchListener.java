/*
 * Forwards fetch callbacks for one AudioItem to the player: error and connection-failure messages
 * go into its fetchMessage, and each result is passed with the item to handleFetchResult.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604460139_f8f74cae71_FetchListener implements TrackInfoFetcher.FetchListener {
	Audioplayer_1604460139_f8f74cae71_FetchListener(Audioplayer_1604460139_f8f74cae71 player, AudioItem item) {
		owner = player;
		this.item = item;
	}

	@Override
	public final void onStatus(String message, int type) {
		// Only these two codes carry a message worth keeping.
		if (type == TrackInfoFetcher.ERROR_STATUS || type == TrackInfoFetcher.CONNECTION_FAILED) {
			owner.fetchMessage = message;
		}
	}

	@Override
	public final void onFetched(FetchResult result) {
		// Passes along the item captured at construction, so the player knows which item the
		// result is for.
		owner.handleFetchResult(item, result);
	}

	final Audioplayer_1604460139_f8f74cae71 owner;
	final AudioItem item;
}

/*
 * Passes TrackInfoFetcher's callbacks, which come on the fetch thread, to the given
 * Audioplayer_1604459797_36bad6daff, along with the track this listener was built for.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604459797_36bad6daff_FetchListener implements TrackInfoFetcher.FetchListener {

	final Audioplayer_1604459797_36bad6daff outer;
    final AudioItem currentTrack;
    
    Audioplayer_1604459797_36bad6daff_FetchListener
    	(final Audioplayer_1604459797_36bad6daff outer,
    	final AudioItem currentTrack) {
        this.outer = outer;
        this.currentTrack = currentTrack;
    }

	@Override
	public final void onFetched(final FetchResult result) {
    	// A failed fetch calls onStatus before onFetched(null), so fetchMessage is already set
    	// when outer handles the null result.
    	outer.handleFetchResult(currentTrack, result);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Only ERROR_STATUS and CONNECTION_FAILED record the message in fetchMessage; any other code
		// leaves it unchanged.
		if (code == TrackInfoFetcher.ERROR_STATUS ||
			code == TrackInfoFetcher.CONNECTION_FAILED) {
			outer.fetchMessage = message;
		}
	}

}

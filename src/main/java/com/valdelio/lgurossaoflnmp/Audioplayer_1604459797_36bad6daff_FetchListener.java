package com.valdelio.lgurossaoflnmp;

/**
 * Fetch callbacks for one track; finished results go to the enclosing player together with that
 * track.
 */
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
    	outer.handleFetchResult(currentTrack, result);
	}

	@Override
	public final void onStatus(final String url, final int fileSize) {
		// Only sizes -3 and -1 record the url in fetchUrl; any other size leaves it unchanged.
		if (fileSize == -3 ||
			fileSize == -1) {
			outer.fetchUrl = url;
		}
	}

}

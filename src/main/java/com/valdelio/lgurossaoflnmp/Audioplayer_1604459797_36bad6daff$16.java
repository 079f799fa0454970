package com.valdelio.lgurossaoflnmp;

/**
 * Fetch callbacks for one track; finished results go to the enclosing player together with that
 * track.
 */
final class Audioplayer_1604459797_36bad6daff$16 implements TrackInfoFetcher.FetchListener {

	final Audioplayer_1604459797_36bad6daff this$0;
    final AudioItem val$currentTrack;
    
    Audioplayer_1604459797_36bad6daff$16
    	(final Audioplayer_1604459797_36bad6daff this$0,
    	final AudioItem val$currentTrack) {
        this.this$0 = this$0;
        this.val$currentTrack = val$currentTrack;
    }

	@Override
	public final void onFetched(final FetchResult result) {
    	this$0.handleFetchResult(val$currentTrack, result);
	}

	@Override
	public final void onStatus(final String url, final int fileSize) {
		// Only sizes -3 and -1 record the url in fetchUrl; any other size leaves it unchanged.
		if (fileSize == -3 ||
			fileSize == -1) {
			this$0.fetchUrl = url;
		}
	}

}

package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604460877_ad86aedf68_FetchListener implements TrackInfoFetcher.FetchListener {

	final Audioplayer_1604460877_ad86aedf68 outer;
	final AudioItem item;

	Audioplayer_1604460877_ad86aedf68_FetchListener(Audioplayer_1604460877_ad86aedf68 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult) {
		outer.handleFetchResult(item, fetchResult);
	}

	@Override
	public final void onStatus(String errorMessage, int errorCode) {
		// Only ERROR_STATUS and CONNECTION_FAILED store their message. Any other code keeps the
		// previous fetchStatusMessage.
		if (errorCode == TrackInfoFetcher.ERROR_STATUS || errorCode == TrackInfoFetcher.CONNECTION_FAILED) {
			// Remember the fetch error message
			outer.fetchStatusMessage = errorMessage;
		}
	}
}

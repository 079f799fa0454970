package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604461300_3cb0b48ede_FetchListener implements TrackInfoFetcher.FetchListener
{
    final Audioplayer_1604461300_3cb0b48ede outer;
    final AudioItem item;

    Audioplayer_1604461300_3cb0b48ede_FetchListener(Audioplayer_1604461300_3cb0b48ede outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult fetchResult)
    {
        this.outer.handleFetchResult(this.item, fetchResult);
    }

    @Override
    public final void onStatus(String msg, int errorType)
    {
        // Only ERROR_STATUS and CONNECTION_FAILED keep the message on the outer object. All other
        // error types are dropped here.
        if ((errorType == TrackInfoFetcher.ERROR_STATUS) || (errorType == TrackInfoFetcher.CONNECTION_FAILED))
            this.outer.trackErrorMessage = msg;
    }
}

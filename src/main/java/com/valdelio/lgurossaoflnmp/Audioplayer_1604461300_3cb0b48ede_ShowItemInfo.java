package com.valdelio.lgurossaoflnmp;

/**
 * Gives the same result as the track-info listener with null trackInfo. Unlike there, refreshControls
 * runs before the fields are set.
 */
final class Audioplayer_1604461300_3cb0b48ede_ShowItemInfo implements Runnable
{
    final Audioplayer_1604461300_3cb0b48ede outer;
    final AudioItem item;

    Audioplayer_1604461300_3cb0b48ede_ShowItemInfo(Audioplayer_1604461300_3cb0b48ede outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.hideProgress();
        this.outer.refreshControls();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}

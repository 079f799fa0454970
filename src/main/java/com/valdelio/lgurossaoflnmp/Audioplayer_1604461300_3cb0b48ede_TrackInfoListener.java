/*
 * Takes the fetched track info for one audio item and fills the outer object's track fields. Title
 * and description always come from the item, and artist, album and year come from the info, or are
 * empty strings when it is null. The comment is always cleared. It then updates the track display,
 * marks it shown, refreshes the controls and shows dialog 2.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604461300_3cb0b48ede_TrackInfoListener implements TrackInfoListener
{
    final Audioplayer_1604461300_3cb0b48ede outer;
    final AudioItem item;

    Audioplayer_1604461300_3cb0b48ede_TrackInfoListener(Audioplayer_1604461300_3cb0b48ede outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(3);

        this.outer.hideProgress();
        this.outer.trackTitle = this.item.title;

        if (trackInfo != null)
        {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        }
        else
        {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }

        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;

        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.refreshControls();
        this.outer.showDialog(2);
    }
}

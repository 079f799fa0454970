/*
 * Runs on the UI thread with the tag parsed from an audio result. Title and description come from
 * the track; artist, album and genre come from the tag, or are empty when the tag is null. The
 * fields are set before updateTrackInfo and showDialog(2), so the dialog shows this track.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604459797_36bad6daff_TrackInfoListener
	implements TrackInfoListener {

	final Audioplayer_1604459797_36bad6daff outer;
    final AudioItem currentTrack;

    Audioplayer_1604459797_36bad6daff_TrackInfoListener(final Audioplayer_1604459797_36bad6daff outer,
    		final AudioItem currentTrack) {
        this.outer = outer;
        this.currentTrack = currentTrack;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);

		outer.hideProgress();

		outer.trackTitle = currentTrack.title;
        if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// Location is always cleared, whatever the response holds.
		outer.trackLocation = "";
		outer.trackDescription = currentTrack.description;
		
		outer.updateTrackInfo();
		outer.trackDetailsShown = true;
        
		outer.refreshControls();
		outer.showDialog(2);
	}
	
}

/*
 * Shows the track's own title and description in dialog 2, with the other info fields blank, after
 * closing the wait dialog and hiding the progress bar.
 */
package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604459797_36bad6daff_ShowItemInfo implements Runnable {
	
	final Audioplayer_1604459797_36bad6daff outer;
    final AudioItem currentTrack;
    
    Audioplayer_1604459797_36bad6daff_ShowItemInfo(
    	final Audioplayer_1604459797_36bad6daff outer,
    	final AudioItem currentTrack) {
        this.outer = outer;
        this.currentTrack = currentTrack;
    }

    @Override
    public final void run() {
		// removeDialog drops dialog 3, so the next showDialog(3) builds it anew.
		outer.removeDialog(3);

		outer.hideProgress();
		// Runs before the fields are filled, unlike in the TrackInfoListener, where it runs after.
		outer.refreshControls();
		
        outer.trackTitle = currentTrack.title; 
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
		outer.trackLocation = "";
        outer.trackDescription = currentTrack.description;
		
		// Must run before showDialog(2), because onPrepareDialog sets dialog 2's message from the
		// text it stores.
		outer.updateTrackInfo();
		outer.trackDetailsShown = true;
        outer.showDialog(2);
    }
    
}

package com.valdelio.lgurossaoflnmp;

/**
 * Shows the detail dialog using only the track's title and description, with every other field set
 * to an empty string.
 */
final class Audioplayer_1604459797_36bad6daff$18 implements Runnable {
	
	final Audioplayer_1604459797_36bad6daff this$0;
    final AudioItem val$currentTrack;
    
    Audioplayer_1604459797_36bad6daff$18(
    	final Audioplayer_1604459797_36bad6daff this$0,
    	final AudioItem val$currentTrack) {
        this.this$0 = this$0;
        this.val$currentTrack = val$currentTrack;
    }

    @Override
    public final void run() {
		this$0.removeDialog(3);

		this$0.hideProgress();
		// Runs before the fields are filled, unlike in $17, where it runs after.
		this$0.refreshControls();
		
        this$0.trackTitle = val$currentTrack.title; 
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
		this$0.trackLocation = "";
        this$0.trackDescription = val$currentTrack.description;
		
		this$0.updateTrackInfo();
		this$0.trackDetailsShown = true;
        this$0.showDialog(2);
    }
    
}

package com.valdelio.lgurossaoflnmp;

final class Audioplayer_1604459797_36bad6daff$17
	implements TrackInfoListener {

	final Audioplayer_1604459797_36bad6daff this$0;
    final AudioItem val$currentTrack;

    Audioplayer_1604459797_36bad6daff$17(final Audioplayer_1604459797_36bad6daff this$0,
    		final AudioItem val$currentTrack) {
        this.this$0 = this$0;
        this.val$currentTrack = val$currentTrack;
    }

	@Override
	public final void onTrackInfo(final TrackInfo responseObj) {
		this$0.removeDialog(3);

		this$0.hideProgress();

		this$0.trackTitle = val$currentTrack.title;
        if (responseObj != null) {
			this$0.trackArtist = responseObj.artist;
			this$0.trackAlbum = responseObj.album;
			this$0.trackGenre = responseObj.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		// Location is always cleared, whatever the response holds.
		this$0.trackLocation = "";
		this$0.trackDescription = val$currentTrack.description;
		
		this$0.updateTrackInfo();
		this$0.trackDetailsShown = true;
        
		this$0.refreshControls();
		this$0.showDialog(2);
	}
	
}

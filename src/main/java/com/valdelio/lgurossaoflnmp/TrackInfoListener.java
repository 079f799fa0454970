/*
 * Receives the TrackInfo gathered for one track through onTrackInfo.
 */
package com.valdelio.lgurossaoflnmp;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}

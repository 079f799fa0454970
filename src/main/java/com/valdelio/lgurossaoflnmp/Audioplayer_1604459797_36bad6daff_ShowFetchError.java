/*
 * Runs on the UI thread as the path handleFetchResult takes when a fetch returns no result, so the
 * wait dialog and progress bar close before the error shows.
 */
package com.valdelio.lgurossaoflnmp;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast.
 */
final class Audioplayer_1604459797_36bad6daff_ShowFetchError implements Runnable {
	final Audioplayer_1604459797_36bad6daff outer;
    Audioplayer_1604459797_36bad6daff_ShowFetchError(
    	final Audioplayer_1604459797_36bad6daff outer) {
        this.outer = outer;
    }
    @Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideProgress();
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

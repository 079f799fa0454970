package com.valdelio.lgurossaoflnmp;

import android.widget.Toast;

/**
 * Failure path: it removes dialog 3 and hides the progress bar, like the other paths.
 */
final class Audioplayer_1604460139_f8f74cae71_ShowFetchError implements Runnable {
	Audioplayer_1604460139_f8f74cae71_ShowFetchError(Audioplayer_1604460139_f8f74cae71 player) {
		owner = player;
	}

	@Override
	public final void run() {
		// Remove the wait dialog.
		owner.removeDialog(3);
		owner.hideProgress();
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1604460139_f8f74cae71 owner;
}

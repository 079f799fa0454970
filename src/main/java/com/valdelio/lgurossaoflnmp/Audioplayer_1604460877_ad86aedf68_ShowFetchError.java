/*
 * Runnable that reports a failed track-info lookup for its outer player: the progress indicator
 * goes away and a toast appears, with no info dialog opened.
 */
package com.valdelio.lgurossaoflnmp;

import android.widget.Toast;

final class Audioplayer_1604460877_ad86aedf68_ShowFetchError implements Runnable {

	final Audioplayer_1604460877_ad86aedf68 outer;

	Audioplayer_1604460877_ad86aedf68_ShowFetchError(Audioplayer_1604460877_ad86aedf68 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideProgress();
		// Removes dialog 3, then shows a long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.valdelio.lgurossaoflnmp;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast.
 */
final class Audioplayer_1604459797_36bad6daff$19 implements Runnable {
	final Audioplayer_1604459797_36bad6daff this$0;
    Audioplayer_1604459797_36bad6daff$19(
    	final Audioplayer_1604459797_36bad6daff this$0) {
        this.this$0 = this$0;
    }
    @Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideProgress();
        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}

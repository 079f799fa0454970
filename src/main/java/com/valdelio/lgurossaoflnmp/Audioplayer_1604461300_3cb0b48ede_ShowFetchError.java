/*
 * A Runnable that closes dialog 3 and the progress indicator on the outer object, then shows a
 * long toast saying track info could not be fetched.
 */
package com.valdelio.lgurossaoflnmp;

import android.widget.Toast;

final class Audioplayer_1604461300_3cb0b48ede_ShowFetchError implements Runnable
{
    final Audioplayer_1604461300_3cb0b48ede outer;

    Audioplayer_1604461300_3cb0b48ede_ShowFetchError(Audioplayer_1604461300_3cb0b48ede outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        this.outer.hideProgress();
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

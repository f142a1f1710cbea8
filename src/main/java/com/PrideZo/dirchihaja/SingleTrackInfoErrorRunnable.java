/*
 * Shown when track info cannot be fetched: closes dialog 3 on the given activity and shows a long
 * toast with the matching message.
 */
package com.PrideZo.dirchihaja;

import android.widget.Toast;

final class SingleTrackInfoErrorRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    SingleTrackInfoErrorRunnable(Audioplayer_1580673027_1d61025237 activity)
    {
        outer = activity;
    }

    final Audioplayer_1580673027_1d61025237 outer;
}

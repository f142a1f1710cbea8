package com.PrideZo.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1580673027_1d61025237$19
        implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1580673027_1d61025237$19(Audioplayer_1580673027_1d61025237 activity)
    {
        outer = activity;
    }

    final Audioplayer_1580673027_1d61025237 outer;
}

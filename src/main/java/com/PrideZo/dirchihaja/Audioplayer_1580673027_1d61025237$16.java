package com.PrideZo.dirchihaja;

final class Audioplayer_1580673027_1d61025237$16
        implements Fetcher.FetchListener
{

    final AudioItem audioItem;

    /**
     * Passes the result on together with the item captured when this listener was created.
     */
    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        outer.handleFetchResult(audioItem, fetchresult);
    }

    @Override
    public final void onFetchError(String s, int i)
    {
        // Only codes -3 and -1 store the message. All other codes are ignored.
        if (i == -3 || i == -1)
            outer.lastFetchMessage = s;
    }

    Audioplayer_1580673027_1d61025237$16(Audioplayer_1580673027_1d61025237 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }

    final Audioplayer_1580673027_1d61025237 outer;
}

/*
 * Passes fetch results for one audio item back to the activity, and keeps the path of the last
 * failed fetch for the error codes checked below.
 */
package com.PrideZo.dirchihaja;

final class TrackFetchListener
        implements Fetcher.FetchListener
{

    final AudioItem audioItem;

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        // The item bound at construction goes along with the result so the activity knows which
        // request it answers.
        outer.handleFetchResult(audioItem, fetchresult);
    }

    @Override
    public final void onFetchError(String path, int code)
    {
        // Only not found and I/O failures store the path. All other codes are ignored.
        if (code == Fetcher.ERROR_NOT_FOUND || code == Fetcher.ERROR_IO)
            outer.lastFetchMessage = path;
    }

    TrackFetchListener(Audioplayer_1580673027_1d61025237 activity, AudioItem audioitem)
    {
        outer = activity;
        audioItem = audioitem;
    }

    final Audioplayer_1580673027_1d61025237 outer;
}

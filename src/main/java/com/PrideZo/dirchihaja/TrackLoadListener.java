package com.PrideZo.dirchihaja;

/**
 * Forwards track fetch results to the player; only I/O and not found errors are kept as the
 * last error message.
 */
final class TrackLoadListener implements Fetcher.FetchListener {
	final Audioplayer_1580674365_fd38a4e9af outer;
	final AudioItem track;
	TrackLoadListener(Audioplayer_1580674365_fd38a4e9af screen, AudioItem track) {
		outer = screen;
		this.track = track;
	}
	@Override
	public final void onFetched(FetchResult data) {		
		Audioplayer_1580674365_fd38a4e9af.onTrackFetched(outer, track, data);
	}		  
	@Override
	public final void onFetchError(String path, int statusCode) {
		if (statusCode == Fetcher.ERROR_NOT_FOUND || statusCode == Fetcher.ERROR_IO) {
			outer.lastErrorMessage = path;
		}
	}
}

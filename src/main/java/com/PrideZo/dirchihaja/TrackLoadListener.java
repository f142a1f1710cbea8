package com.PrideZo.dirchihaja;

/**
 * Forwards track fetch results to the player; only errors with status -1 or -3 are kept as the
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
	public final void onFetchError(String errorMsg, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			outer.lastErrorMessage = errorMsg;
		}
	}
}

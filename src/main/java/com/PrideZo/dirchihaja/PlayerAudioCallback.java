package com.PrideZo.dirchihaja;

/**
 * Passes loaded audio data to the owner and records the track path when the load reports a failure.
 */
final class PlayerAudioCallback implements Fetcher.FetchListener {
	final Audioplayer_1580676162_dd3d4d86f0 owner;
	final AudioItem item;

	PlayerAudioCallback(Audioplayer_1580676162_dd3d4d86f0 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult audioData) {
		owner.onAudioDataLoaded(item, audioData);
	}

	@Override
	public final void onFetchError(String path, int status) {
		switch (status) {
		// Only these two status codes are recorded as failures; any other status is ignored.
		case Fetcher.ERROR_NOT_FOUND:
		case Fetcher.ERROR_IO: {
			owner.failedTrackPath = path;
			break;
		}
		}
	}
}

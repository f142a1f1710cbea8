package com.PrideZo.dirchihaja;

/**
 * Passes loaded audio data to the owner and records the item id when the load reports a failure.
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
	public final void onFetchError(String itemId, int status) {
		switch (status) {
		// Only these two status codes are recorded as failures; any other status is ignored.
		case -3:
		case -1: {
			owner.failedItemId = itemId;
			break;
		}
		}
	}
}

package com.PrideZo.dirchihaja;

final class AudioItemFetchListener implements
										Fetcher.FetchListener {
	final Audioplayer_1580502103_8e51bda59e outer;
	
	final AudioItem item;
	
	AudioItemFetchListener(
			final Audioplayer_1580502103_8e51bda59e outerTmp,
			final AudioItem itemTmp) {
		this.outer = outerTmp;
		this.item = itemTmp;
	}
	

	@Override
	public final void onFetched(
			final FetchResult result) {
		outer.onAudioFetchDone(this.item, result);
	}

	@Override
	public final void onFetchError(
			final String filePath,
			final int fetchStatus) {
		switch (fetchStatus) {
			// Only statuses -3 and -1 record the path; other codes are ignored.
			case -3 :
			case -1 :
				outer.fetchErrorPath = filePath;
				break;
			default :
				break;
		}
	}
}

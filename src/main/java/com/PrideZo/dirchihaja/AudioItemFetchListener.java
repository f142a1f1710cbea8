/*
 * Passes fetch callbacks for one audio item on to the player object. A successful fetch goes to
 * onAudioFetchDone along with the item. A failed fetch only records its path in the player's
 * fetchErrorPath field, and only for not-found or I/O status codes.
 */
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
			// Only not found and I/O failures record the path; other codes are ignored.
			case Fetcher.ERROR_NOT_FOUND :
			case Fetcher.ERROR_IO :
				outer.fetchErrorPath = filePath;
				break;
			default :
				break;
		}
	}
}

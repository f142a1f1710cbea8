package com.PrideZo.dirchihaja;

/**
 * Receives the media info read for a track; the info is null when the file holds none.
 */
interface MediaInfoListener {
	/**
	 * Called on the main thread from PlayerScreen.requestInfo; info may be null.
	 */
	void onMediaInfo(MediaInfo info);
}

package com.PrideZo.dirchihaja;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * The metadata of a track's file: title, artist, album, year and genre.
 */
final class MediaInfo {
	String title;
	String artist;
	String album;
	String year;
	String genre;

	/**
	 * Reads the track's file; stores its duration in item.duration. Returns null when the file has
	 * none of the five values. An unreadable file makes the retriever throw, and that exception
	 * goes to the caller. Call it off the main thread.
	 */
	static MediaInfo read(final AudioItem item) throws IOException {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(item.path);
			final String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (!TextUtils.isEmpty(millis)) {
				// Milliseconds become whole seconds, then "MM:SS" or "H:MM:SS"; e.g. "185000"
				// gives "03:05". A non-numeric value throws NumberFormatException to the caller.
				item.duration = DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000L);
			}
			final MediaInfo info = new MediaInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// Duration doesn't count here: a file with only a duration returns null, though
			// item.duration was set.
			if (info.title == null && info.artist == null && info.album == null
					&& info.year == null && info.genre == null) {
				return null;
			}
			return info;
		} finally {
			// Released on every path, including a throwing setDataSource.
			retriever.release();
		}
	}
}

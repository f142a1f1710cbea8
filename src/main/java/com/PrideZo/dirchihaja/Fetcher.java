package com.PrideZo.dirchihaja;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a track's audio off the main thread: a url track is downloaded into the app's cache
 * folder, a file track must exist. The listener is called on the main thread.
 */
final class Fetcher {
	/** An I/O failure: no connection, a broken download, a file that can't be written. */
	static final int ERROR_IO = -1;
	/** Not found: a missing file, or an HTTP status other than 200. */
	static final int ERROR_NOT_FOUND = -3;

	interface FetchListener {
		void onFetched(FetchResult result);

		void onFetchError(String path, int code);
	}

	private Fetcher() {
	}

	static void fetch(final Context context, final AudioItem track, final FetchListener listener) {
		final File cacheDir = context.getCacheDir();
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				// Stays NOT_FOUND when no file results without an exception: a missing file or a
				// non-200 status.
				int error = ERROR_NOT_FOUND;
				try {
					if ("url".equals(track.type)) {
						file = download(track, cacheDir);
					} else if (new File(track.path).isFile()) {
						file = new File(track.path);
					}
				} catch (final IOException e) {
					error = ERROR_IO;
				}
				final File fetched = file;
				final int code = error;
				mainThread.post(new Runnable() {
					@Override
					public void run() {
						if (fetched != null) {
							listener.onFetched(new FetchResult(fetched));
						} else {
							listener.onFetchError(track.path, code);
							// A failure always reaches both callbacks, the error first, then
							// onFetched with null.
							listener.onFetched(null);
						}
					}
				});
			}
		}, "Fetcher").start();
	}

	/** Returns the downloaded file, or null for an HTTP status other than 200. */
	private static File download(final AudioItem track, final File cacheDir) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(track.path).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final String name = track.filename == null || track.filename.isEmpty() ? "track" : track.filename;
			// The url's hash keeps tracks with the same filename apart; characters other than
			// letters, digits, dot, underscore and dash become underscores, e.g. "a b.mp3" gives
			// "<hash>_a_b.mp3".
			final File file = new File(cacheDir, Integer.toHexString(track.path.hashCode()) + "_"
					+ name.replaceAll("[^A-Za-z0-9._-]", "_"));
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} catch (final IOException e) {
				// A broken download leaves no partial file in the cache.
				file.delete();
				throw e;
			}
			return file;
		} finally {
			connection.disconnect();
		}
	}
}

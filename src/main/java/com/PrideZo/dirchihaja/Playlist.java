package com.PrideZo.dirchihaja;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its metadata, as the playlist managers load, expand and save it.
 */
final class Playlist implements Serializable {
	/**
	 * Fixed so saved files stay readable after compatible field changes; changing it makes
	 * readPlaylist fail on older files with InvalidClassException, an IOException.
	 */
	private static final long serialVersionUID = 1L;

	String id;
	String name;
	String title;
	String description;
	String author;
	String genre;
	String location;
	String cover;
	String album;
	String artist;
	String coverArt;
	String subtitle;
	String details;
	String category;
	String version;
	String copyright;
	String bitRate;
	String options;
	List<AudioItem> tracks = new ArrayList<>();

	/**
	 * A playlist file in the app's private files: a header with the time it was written, then the
	 * playlist. read keeps the file open after the header so readPlaylist can read the rest.
	 */
	static final class PlaylistFile {
		enum CancelState { NOT_CANCELLED, CANCELLED }

		/**
		 * First int of every playlist file; a file that starts otherwise is marked failed and not
		 * read further.
		 */
		private static final int MAGIC = 0x504c5354;

		/** Set to CANCELLED from the main thread; a read or write stops at its next step. */
		volatile CancelState state = CancelState.NOT_CANCELLED;

		/** When the file was written, in milliseconds. */
		long timestamp;

		private final Playlist playlist;
		private ObjectInputStream in;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		PlaylistFile() {
			this(null);
		}

		PlaylistFile(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the header. Throws FileNotFoundException when the file is missing; a file whose
		 * header is not a playlist file's makes hasFailed true.
		 */
		void read(final Context context, final String filename) throws IOException {
			started = true;
			running = true;
			final DataInputStream header = new DataInputStream(context.openFileInput(filename));
			try {
				if (header.readInt() != MAGIC) {
					failed = true;
				} else {
					timestamp = header.readLong();
					// On success it returns with the file open and running still true;
					// readPlaylist must follow to close it.
					if (!isCancelled()) {
						in = new ObjectInputStream(header);
						return;
					}
				}
			} catch (final IOException e) {
				running = false;
				header.close();
				throw e;
			}
			// Reached on a wrong header or a cancel: the file is closed, and readPlaylist then
			// returns null.
			running = false;
			header.close();
		}

		/**
		 * Reads the playlist after the header and closes the file; null once cancelled.
		 */
		Playlist readPlaylist(final Context context) throws IOException {
			try {
				// Null after a failed or cancelled read, and on a second call, since in is cleared
				// after the first.
				if (in == null || isCancelled()) {
					return null;
				}
				return (Playlist) in.readObject();
			} catch (final ClassNotFoundException e) {
				// Wrapped so callers handle a single exception type.
				throw new IOException(e);
			} finally {
				running = false;
				if (in != null) {
					in.close();
					in = null;
				}
			}
		}

		void write(final Context context, final String filename) throws IOException {
			started = true;
			running = true;
			// MODE_PRIVATE replaces an existing file of that name.
			final DataOutputStream out = new DataOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE));
			try {
				out.writeInt(MAGIC);
				// The time read back into timestamp by read.
				out.writeLong(System.currentTimeMillis());
				// Once cancelled, the file keeps only the header, and a later read of it throws
				// EOFException.
				if (!isCancelled()) {
					final ObjectOutputStream body = new ObjectOutputStream(out);
					body.writeObject(playlist);
					body.flush();
				}
			} finally {
				running = false;
				out.close();
			}
		}

		boolean hasFailed() {
			return failed;
		}

		boolean isCancelled() {
			return state == CancelState.CANCELLED;
		}

		boolean isPending() {
			return !started;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * Builds a playlist from metadata and tracks; cancel makes build return null.
	 */
	static final class PlaylistBuilder {
		String id;
		String name;
		String title;
		String description;
		String author;
		String genre;
		String location;
		String cover;
		String album;
		String artist;
		String coverArt;
		String subtitle;
		String details;
		String category;
		String version;
		String copyright;
		String bitRate;
		String options;
		List<AudioItem> tracks = new ArrayList<>();

		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;

		PlaylistBuilder(final String id, final String title) {
			this.id = id;
			// name and title both start as the given title.
			this.name = title;
			this.title = title;
		}

		/**
		 * Appends one track per file to the tracks already here, without changing a list that was
		 * copied in from another playlist.
		 */
		PlaylistBuilder addTracks(final String[] files, final String[] titles,
				final String[] descriptions, final String[] types) {
			started = true;
			running = true;
			// Works on a copy, so a list shared with another playlist is never changed.
			final List<AudioItem> added = new ArrayList<>(tracks);
			// A cancel keeps the tracks added so far. titles, descriptions and types must be at
			// least as long as files, or this throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !cancelled; i++) {
				added.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			tracks = added;
			running = false;
			return this;
		}

		Playlist build() {
			started = true;
			// A cancel before build gives null even when tracks were added.
			if (cancelled) {
				return null;
			}
			final Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.location = location;
			playlist.cover = cover;
			playlist.album = album;
			playlist.artist = artist;
			playlist.coverArt = coverArt;
			playlist.subtitle = subtitle;
			playlist.details = details;
			playlist.category = category;
			playlist.version = version;
			playlist.copyright = copyright;
			playlist.bitRate = bitRate;
			playlist.options = options;
			// Copied, so the built playlist and the builder never share a list.
			playlist.tracks = new ArrayList<>(tracks);
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return !started;
		}

		boolean isRunning() {
			return running;
		}
	}
}

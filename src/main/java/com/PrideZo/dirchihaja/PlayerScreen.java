package com.PrideZo.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the five player screens share: their playlist manager's broadcasts and EXPAND request, the
 * track list, playing a fetched track, the track info request and dialogs 2 and 3.
 */
final class PlayerScreen {
	/**
	 * The extra keys are the same for every manager; only the actions carry the manager's prefix.
	 */
	private static final String EXTRA_PREFIX = "com.PrideZo.dirchihaja.PlaylistManager.extra.";

	private PlayerScreen() {
	}

	/** Registers the receiver for the manager's PLAYLIST_LOADED, NOT_LOADED and EXPANDED broadcasts. */
	static void listen(final Context context, final String prefix, final BroadcastReceiver receiver) {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	static boolean isNotLoaded(final String prefix, final Intent broadcast) {
		return (prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(broadcast.getAction());
	}

	/** Starts the manager's EXPAND with the shipped tracks, saved to the file afterwards. */
	static void expandShipped(final Context context, final String prefix, final Class<?> manager,
			final String filename) {
		// Explicit component, so only the given manager class receives the EXPAND.
		final Intent intent = new Intent(prefix + "action.EXPAND", null, context, manager);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		context.startService(intent);
	}

	/** Lists the titles of the playlist's tracks; returns the tracks in list order. */
	static List<AudioItem> showPlaylist(final ListActivity activity, final Playlist playlist) {
		final List<AudioItem> tracks = new ArrayList<AudioItem>();
		if (playlist != null && playlist.tracks != null) {
			// A null playlist or track list gives an empty list; the copy fixes the order the
			// positions refer to.
			tracks.addAll(playlist.tracks);
		}
		final List<String> titles = new ArrayList<String>();
		for (final AudioItem track : tracks) {
			titles.add(track.title);
		}
		// Titles and the returned tracks share one order, so a list position indexes both.
		activity.setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles));
		return tracks;
	}

	/** Plays the fetched file, or says which track could not be played. */
	static void play(final Context context, final FetchResult result, final String failedPath) {
		if (result != null) {
			context.startService(new Intent(context, AudioService.class).setData(Uri.fromFile(result.file)));
		} else {
			Toast.makeText(context, context.getString(R.string.unable_to_play, failedPath), Toast.LENGTH_LONG).show();
		}
	}

	/** The text of dialog 2: the values that are not empty, one a line. */
	static String compose(final String... values) {
		final List<String> lines = new ArrayList<String>();
		for (final String value : values) {
			if (!TextUtils.isEmpty(value)) {
				lines.add(value);
			}
		}
		// e.g. ("Song", "", null, "Rock") gives "Song\nRock"; all empty values give an empty text.
		return TextUtils.join("\n", lines);
	}

	/** Dialog 2: the track info. */
	static Dialog infoDialog(final Context context, final String text) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.track_info)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/** Dialog 3: shown while the track info is read. */
	static Dialog progressDialog(final Context context) {
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(context.getString(R.string.getting_track_info));
		progress.setIndeterminate(true);
		return progress;
	}

	/**
	 * Requests the track's info: a url track has no local file to read, so noInfo is posted; a
	 * file is read off the main thread and its info goes to the listener, or error runs. All of
	 * them run on the main thread.
	 */
	static void requestInfo(final Activity activity, final AudioItem track, final Runnable noInfo,
			final MediaInfoListener listener, final Runnable error) {
		if ("url".equals(track.type)) {
			// Posted rather than run, so noInfo runs after onPrepareDialog returns, as the other
			// callbacks do.
			new Handler(Looper.getMainLooper()).post(noInfo);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final MediaInfo info = MediaInfo.read(track);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onMediaInfo(info);
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(error);
				}
			}
		}).start();
	}
}

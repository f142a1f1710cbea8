package com.PrideZo.dirchihaja;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen of playlist dd3d4d86f0: lists the playlist, plays a tapped track and shows a
 * track's info, with its duration, on a long press.
 */
public class Audioplayer_1580676162_dd3d4d86f0 extends ListActivity {
	private static final String PLAYLIST_ID = "1580676162_dd3d4d86f0";
	private static final String PLAYLIST_FILENAME = "playlist_1580676162_dd3d4d86f0";
	private static final String EXTRA_PREFIX = "com.PrideZo.dirchihaja.PlaylistManager.extra.";

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDuration;
	boolean trackInfoLoaded;
	String failedItemId;

	private AudioItem requestedItem;
	private String infoText = "";
	private List<AudioItem> items = new ArrayList<AudioItem>();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.getActionPrefix()
					+ "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandShippedPlaylist();
			} else {
				showPlaylist(Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				requestedItem = items.get(position);
				showDialog(3);
				return true;
			}
		});
		final String prefix = Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.getActionPrefix();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.createLoadIntent(this,
				PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * No saved playlist: the shipped tracks are expanded into a new one, then saved.
	 */
	private void expandShippedPlaylist() {
		Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
		final Intent intent = new Intent(
				Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		items = new ArrayList<AudioItem>();
		if (playlist != null && playlist.tracks != null) {
			items.addAll(playlist.tracks);
		}
		final List<String> titles = new ArrayList<String>();
		for (AudioItem item : items) {
			titles.add(item.title);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		final AudioItem item = items.get(position);
		Fetcher.fetch(this, item, new PlayerAudioCallback(this, item));
	}

	void onAudioDataLoaded(AudioItem item, FetchResult audioData) {
		if (audioData != null) {
			startService(new Intent(this, AudioService.class).setData(Uri.fromFile(audioData.file)));
		} else {
			Toast.makeText(this, getString(R.string.unable_to_play, failedItemId),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The info request is done: the pending track is forgotten.
	 */
	void clearInfoRequest() {
		requestedItem = null;
	}

	/**
	 * Composes the text of dialog 2, leaving out the empty fields.
	 */
	void updateTrackInfo() {
		final List<String> lines = new ArrayList<String>();
		for (String value : new String[] { trackTitle, trackArtist, trackAlbum, trackGenre,
				trackComment, trackDuration }) {
			if (!TextUtils.isEmpty(value)) {
				lines.add(value);
			}
		}
		infoText = TextUtils.join("\n", lines);
	}

	/**
	 * Removes a dialog 2 made earlier, so the next showDialog(2) builds it from the current text.
	 */
	void handleConfigurationChange() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			if (!trackInfoLoaded) {
				return null;
			}
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
		case 3: {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Preparing dialog 3 starts the info request of the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final AudioItem item = requestedItem;
		if (id != 3 || item == null) {
			return;
		}
		if ("url".equals(item.type)) {
			new Handler(Looper.getMainLooper()).post(new PlayerNoInfoRunnable(this, item));
			return;
		}
		final Audioplayer_1580676162_dd3d4d86f0 owner = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final MediaInfo info = MediaInfo.read(item);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new PlayerMediaInfoListener(owner, item).onMediaInfo(info);
						}
					});
				} catch (Exception e) {
					runOnUiThread(new PlayerInfoErrorRunnable(owner));
				}
			}
		}).start();
	}
}

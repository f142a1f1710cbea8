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
 * Player screen of playlist 8e51bda59e: lists the playlist, plays a tapped track and shows a
 * track's info on a long press (dialog 3 while it is read, then dialog 2).
 */
public class Audioplayer_1580502103_8e51bda59e extends
										ListActivity {
	private static final String PLAYLIST_ID = "1580502103_8e51bda59e";
	private static final String PLAYLIST_FILENAME = "playlist_1580502103_8e51bda59e";
	private static final String EXTRA_PREFIX = "com.PrideZo.dirchihaja.PlaylistManager.extra.";

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	boolean infoRequested;
	String fetchErrorPath;

	private AudioItem pendingItem;
	private String infoText = "";
	private List<AudioItem> tracks = new ArrayList<AudioItem>();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(
				final Context context,
				final Intent intent) {
			if ((Audioplayer_1580502103_8e51bda59e_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
					.equals(intent.getAction())) {
				expandShippedPlaylist();
			} else {
				showPlaylist(Audioplayer_1580502103_8e51bda59e_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(
					final AdapterView<?> parent,
					final View view,
					final int position,
					final long id) {
				Audioplayer_1580502103_8e51bda59e.this.pendingItem =
					Audioplayer_1580502103_8e51bda59e.this.tracks.get(position);
				showDialog(3);
				return true;
			}
		});
		final String prefix = Audioplayer_1580502103_8e51bda59e_PlaylistManager.getPrefix();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
		startService(Audioplayer_1580502103_8e51bda59e_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		super.onDestroy();
	}

	/** No saved playlist: the shipped tracks are expanded into a new one, then saved. */
	private void expandShippedPlaylist() {
		Audioplayer_1580502103_8e51bda59e_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
		final Intent intent = new Intent(
				Audioplayer_1580502103_8e51bda59e_PlaylistManager.getPrefix() + "action.EXPAND",
				null, this, Audioplayer_1580502103_8e51bda59e_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(final Playlist playlist) {
		this.tracks = playlist != null && playlist.tracks != null
			? new ArrayList<AudioItem>(playlist.tracks) : new ArrayList<AudioItem>();
		final List<String> titles = new ArrayList<String>();
		for (final AudioItem track : this.tracks) {
			titles.add(track.title);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(
			final ListView list,
			final View view,
			final int position,
			final long id) {
		final AudioItem item = this.tracks.get(position);
		Fetcher.fetch(this, item, new AudioItemFetchListener(this, item));
	}

	void onAudioFetchDone(
			final AudioItem item,
			final FetchResult result) {
		if (result != null) {
			startService(new Intent(this, AudioService.class).setData(Uri.fromFile(result.file)));
		} else {
			Toast.makeText(this, getString(R.string.unable_to_play, this.fetchErrorPath), Toast.LENGTH_LONG).show();
		}
	}

	/** The info request is done: the pending track is forgotten. */
	void onGetAudioInfoSuccess() {
		this.pendingItem = null;
	}

	/** Composes the text of dialog 2, leaving out the empty fields. */
	void onSetCurrentInfo() {
		final List<String> lines = new ArrayList<String>();
		for (final String value : new String[] {this.infoTitle, this.infoArtist, this.infoAlbum,
				this.infoYear, this.infoComment, this.infoDescription}) {
			if (!TextUtils.isEmpty(value)) {
				lines.add(value);
			}
		}
		this.infoText = TextUtils.join("\n", lines);
	}

	/** Removes a dialog 2 made earlier, so the next showDialog(2) builds it from the current text. */
	void onAudioInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2 :
				if (!this.infoRequested) {
					return null;
				}
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(this.infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			case 3 :
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				return progress;
			default :
				return super.onCreateDialog(id);
		}
	}

	/** Preparing dialog 3 starts the info request of the pending track. */
	@Override
	protected void onPrepareDialog(
			final int id,
			final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final AudioItem item = this.pendingItem;
		if (id != 3 || item == null) {
			return;
		}
		if ("url".equals(item.type)) {
			new Handler(Looper.getMainLooper()).post(new AudioItemRefresher(this, item));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Audioplayer_1580502103_8e51bda59e outer = Audioplayer_1580502103_8e51bda59e.this;
				try {
					final MediaInfo info = MediaInfo.read(item);
					outer.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AudioItemMediaInfoListener(outer, item).onMediaInfo(info);
						}
					});
				} catch (final Exception e) {
					outer.runOnUiThread(new TrackInfoErrorToast(outer));
				}
			}
		}).start();
	}
}

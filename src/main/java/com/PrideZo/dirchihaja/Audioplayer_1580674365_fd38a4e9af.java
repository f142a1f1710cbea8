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
 * Player screen of playlist fd38a4e9af. Its listeners reach it through the static access$
 * methods: 5300 request done, 5100 compose, 5500 renew, 3300 fetched.
 */
public class Audioplayer_1580674365_fd38a4e9af extends ListActivity {
	private static final String PLAYLIST_ID = "1580674365_fd38a4e9af";
	private static final String PLAYLIST_FILENAME = "playlist_1580674365_fd38a4e9af";
	private static final String EXTRA_PREFIX = "com.PrideZo.dirchihaja.PlaylistManager.extra.";

	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	boolean trackInfoShown;
	String lastErrorMessage;

	private AudioItem pendingTrack;
	private String infoText = "";
	private List<AudioItem> tracks = new ArrayList<AudioItem>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((Audioplayer_1580674365_fd38a4e9af_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// No saved playlist: the shipped tracks are expanded into a new one, then saved.
				Audioplayer_1580674365_fd38a4e9af_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
				Intent expand = new Intent(Audioplayer_1580674365_fd38a4e9af_PlaylistManager.getActionPrefix() + "action.EXPAND", null, Audioplayer_1580674365_fd38a4e9af.this, Audioplayer_1580674365_fd38a4e9af_PlaylistManager.class);
				expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
				expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
				expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
				expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
				expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
				expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
				startService(expand);
				return;
			}
			Playlist playlist = Audioplayer_1580674365_fd38a4e9af_PlaylistManager.getCurrentPlaylist();
			tracks = new ArrayList<AudioItem>();
			if (playlist != null && playlist.tracks != null) {
				tracks.addAll(playlist.tracks);
			}
			List<String> titles = new ArrayList<String>();
			for (AudioItem track : tracks) {
				titles.add(track.title);
			}
			setListAdapter(new ArrayAdapter<String>(Audioplayer_1580674365_fd38a4e9af.this, android.R.layout.simple_list_item_1, titles));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				pendingTrack = tracks.get(position);
				showDialog(3);
				return true;
			}
		});
		String prefix = Audioplayer_1580674365_fd38a4e9af_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter();
		filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(Audioplayer_1580674365_fd38a4e9af_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem track = tracks.get(position);
		Fetcher.fetch(this, track, new TrackLoadListener(this, track));
	}

	/** Request done: the pending track is forgotten. */
	static void access$5300(Audioplayer_1580674365_fd38a4e9af se) {
		se.pendingTrack = null;
	}

	/** Compose: the text of dialog 2, empty fields left out. */
	static void access$5100(Audioplayer_1580674365_fd38a4e9af se) {
		List<String> lines = new ArrayList<String>();
		for (String value : new String[] { se.infoTitle, se.infoArtist, se.infoAlbum, se.infoGenre, se.infoComment, se.infoDescription }) {
			if (!TextUtils.isEmpty(value)) {
				lines.add(value);
			}
		}
		se.infoText = TextUtils.join("\n", lines);
	}

	/** Renew: a dialog 2 made earlier is removed, so the next showDialog(2) builds it afresh. */
	static void access$5500(Audioplayer_1580674365_fd38a4e9af se) {
		se.removeDialog(2);
	}

	/** Fetched: plays the fetched file, or says which track could not be played. */
	static void access$3300(Audioplayer_1580674365_fd38a4e9af se, AudioItem ti, FetchResult data) {
		if (data != null) {
			se.startService(new Intent(se, AudioService.class).setData(Uri.fromFile(data.file)));
		} else {
			Toast.makeText(se, se.getString(R.string.unable_to_play, se.lastErrorMessage), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return trackInfoShown ? new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create() : null;
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/** Preparing dialog 3 starts the info request of the pending track. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		final AudioItem ti = pendingTrack;
		if (id != 3 || ti == null) {
			return;
		}
		if ("url".equals(ti.type)) {
			new Handler(Looper.getMainLooper()).post(new ShowTrackInfoRunnable(this, ti));
			return;
		}
		final Audioplayer_1580674365_fd38a4e9af se = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final MediaInfo info = MediaInfo.read(ti);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new MediaInfoHandler(se, ti).onMediaInfo(info);
						}
					});
				} catch (Exception e) {
					runOnUiThread(new TrackInfoErrorRunnable(se));
				}
			}
		}).start();
	}
}

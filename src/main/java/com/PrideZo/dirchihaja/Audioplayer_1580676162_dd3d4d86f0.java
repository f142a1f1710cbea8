package com.PrideZo.dirchihaja;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen of playlist dd3d4d86f0: lists the playlist, plays a tapped track and shows a
 * track's info, with its duration, on a long press.
 */
public class Audioplayer_1580676162_dd3d4d86f0 extends ListActivity {
	private static final String PLAYLIST_ID = "1580676162_dd3d4d86f0";
	private static final String PLAYLIST_FILENAME = "playlist_1580676162_dd3d4d86f0";

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackDuration;
	boolean trackInfoLoaded;
	String failedTrackPath;

	private AudioItem requestedItem;
	private String infoText = "";
	private List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * NOT_LOADED means no saved playlist, so the shipped tracks are expanded into a new one. Any
	 * other broadcast that passes listen's filter (LOADED or EXPANDED) shows the current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String prefix = Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.getActionPrefix();
			if (PlayerScreen.isNotLoaded(prefix, intent)) {
				// No saved playlist: the shipped tracks are expanded into a new one, then saved.
				Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.setCurrentPlaylist(
						new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
				PlayerScreen.expandShipped(Audioplayer_1580676162_dd3d4d86f0.this, prefix,
						Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.class, PLAYLIST_FILENAME);
			} else {
				// items is replaced together with the adapter, so a tapped position indexes the
				// same track whose title is shown.
				items = PlayerScreen.showPlaylist(Audioplayer_1580676162_dd3d4d86f0.this,
						Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.getCurrentPlaylist());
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
				// Set before showDialog(3), because onPrepareDialog reads it to start the info
				// request.
				requestedItem = items.get(position);
				showDialog(3);
				return true;
			}
		});
		// Registered before the load is started, so the load's result broadcast finds the
		// receiver.
		PlayerScreen.listen(this, Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.getActionPrefix(),
				playlistReceiver);
		startService(Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.createLoadIntent(this,
				PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it, the manager keeps delivering to a
		// destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		final AudioItem item = items.get(position);
		Fetcher.fetch(this, item, new PlayerAudioCallback(this, item));
	}

	void onAudioDataLoaded(AudioItem item, FetchResult audioData) {
		// audioData is null after a failed fetch; play then names failedTrackPath instead of
		// playing.
		PlayerScreen.play(this, audioData, failedTrackPath);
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
		infoText = PlayerScreen.compose(trackTitle, trackArtist, trackAlbum, trackGenre,
				trackComment, trackDuration);
	}

	/**
	 * Removes a dialog 2 made earlier, so the next showDialog(2) builds it from the current text.
	 */
	void renewInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Null while no info is loaded: showDialog(2) then shows nothing and keeps nothing, so
			// a later call tries again.
			return trackInfoLoaded ? PlayerScreen.infoDialog(this, infoText) : null;
		case 3:
			return PlayerScreen.progressDialog(this);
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
		// Runs each time dialog 3 is shown, so every long press starts a new request; after
		// clearInfoRequest nothing is requested.
		if (id == 3 && item != null) {
			PlayerScreen.requestInfo(this, item, new PlayerNoInfoRunnable(this, item),
					new PlayerMediaInfoListener(this, item), new PlayerInfoErrorRunnable(this));
		}
	}
}

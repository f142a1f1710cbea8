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
 * Player screen of playlist fd38a4e9af. Its listeners reach it through static methods.
 */
public class Audioplayer_1580674365_fd38a4e9af extends ListActivity {
	private static final String PLAYLIST_ID = "1580674365_fd38a4e9af";
	/**
	 * The load request and expandShipped both use this file name.
	 */
	private static final String PLAYLIST_FILENAME = "playlist_1580674365_fd38a4e9af";

	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/**
	 * Dialog 2 is built only while this is true.
	 */
	boolean trackInfoShown;
	String lastErrorMessage;

	private AudioItem pendingTrack;
	private String infoText = "";
	private List<AudioItem> tracks = new ArrayList<AudioItem>();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String prefix = Audioplayer_1580674365_fd38a4e9af_PlaylistManager.getActionPrefix();
			// Handles the result of the load started in onCreate.
			if (PlayerScreen.isNotLoaded(prefix, intent)) {
				// No saved playlist: the shipped tracks are expanded into a new one, then saved.
				Audioplayer_1580674365_fd38a4e9af_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
				PlayerScreen.expandShipped(Audioplayer_1580674365_fd38a4e9af.this, prefix, Audioplayer_1580674365_fd38a4e9af_PlaylistManager.class, PLAYLIST_FILENAME);
				// Nothing is shown yet; tracks keeps its old list.
				return;
			}
			// tracks becomes the shown list, so click positions index into it.
			tracks = PlayerScreen.showPlaylist(Audioplayer_1580674365_fd38a4e9af.this, Audioplayer_1580674365_fd38a4e9af_PlaylistManager.getCurrentPlaylist());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Set before showDialog(3), whose onPrepareDialog starts the info request for it.
				pendingTrack = tracks.get(position);
				showDialog(3);
				return true;
			}
		});
		// Registered before the load starts, so its result broadcast is not missed.
		PlayerScreen.listen(this, Audioplayer_1580674365_fd38a4e9af_PlaylistManager.getActionPrefix(), receiver);
		startService(Audioplayer_1580674365_fd38a4e9af_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistered so the manager keeps no reference to a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem track = tracks.get(position);
		Fetcher.fetch(this, track, new TrackLoadListener(this, track));
	}

	/** Request done: the pending track is forgotten. */
	static void clearPendingTrack(Audioplayer_1580674365_fd38a4e9af screen) {
		screen.pendingTrack = null;
	}

	/** Compose: the text of dialog 2, empty fields left out. */
	static void composeInfoText(Audioplayer_1580674365_fd38a4e9af screen) {
		screen.infoText = PlayerScreen.compose(screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoDescription);
	}

	/** Renew: a dialog 2 made earlier is removed, so the next showDialog(2) builds it afresh. */
	static void renewInfoDialog(Audioplayer_1580674365_fd38a4e9af screen) {
		screen.removeDialog(2);
	}

	/** Fetched: plays the fetched file, or says which track could not be played. */
	static void onTrackFetched(Audioplayer_1580674365_fd38a4e9af screen, AudioItem track, FetchResult data) {
		PlayerScreen.play(screen, data, screen.lastErrorMessage);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// While trackInfoShown is false, null makes showDialog(2) show nothing.
			return trackInfoShown ? PlayerScreen.infoDialog(this, infoText) : null;
		}
		if (id == 3) {
			return PlayerScreen.progressDialog(this);
		}
		return super.onCreateDialog(id);
	}

	/** Preparing dialog 3 starts the info request of the pending track. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		AudioItem track = pendingTrack;
		// Runs on every showDialog(3), also for a reused dialog, so each long press starts a new
		// request.
		if (id == 3 && track != null) {
			PlayerScreen.requestInfo(this, track, new ShowTrackInfoRunnable(this, track), new MediaInfoHandler(this, track), new TrackInfoErrorRunnable(this));
		}
	}
}

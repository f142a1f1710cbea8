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
 * Player screen of playlist 8e51bda59e: lists the playlist, plays a tapped track and shows a
 * track's info on a long press (dialog 3 while it is read, then dialog 2).
 */
public class Audioplayer_1580502103_8e51bda59e extends
										ListActivity {
	private static final String PLAYLIST_ID = "1580502103_8e51bda59e";
	/**
	 * Both the load request and expandShipped get this file name.
	 */
	private static final String PLAYLIST_FILENAME = "playlist_1580502103_8e51bda59e";

	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * Dialog 2 is built only while this is true.
	 */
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
			final String prefix = Audioplayer_1580502103_8e51bda59e_PlaylistManager.getPrefix();
			// Handles the result of the load started in onCreate.
			if (PlayerScreen.isNotLoaded(prefix, intent)) {
				// No saved playlist: the shipped tracks are expanded into a new one, then saved.
				Audioplayer_1580502103_8e51bda59e_PlaylistManager.setCurrentPlaylist(
						new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
				PlayerScreen.expandShipped(Audioplayer_1580502103_8e51bda59e.this, prefix,
						Audioplayer_1580502103_8e51bda59e_PlaylistManager.class, PLAYLIST_FILENAME);
			} else {
				// tracks becomes the list shown, so click positions index into it.
				Audioplayer_1580502103_8e51bda59e.this.tracks = PlayerScreen.showPlaylist(
						Audioplayer_1580502103_8e51bda59e.this,
						Audioplayer_1580502103_8e51bda59e_PlaylistManager.getCurrentPlaylist());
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
				// Set before showDialog(3), since onPrepareDialog starts the info request from it.
				Audioplayer_1580502103_8e51bda59e.this.pendingItem =
					Audioplayer_1580502103_8e51bda59e.this.tracks.get(position);
				showDialog(3);
				return true;
			}
		});
		// Registered before the load starts, so its result broadcast is not missed.
		PlayerScreen.listen(this, Audioplayer_1580502103_8e51bda59e_PlaylistManager.getPrefix(),
				this.playlistReceiver);
		startService(Audioplayer_1580502103_8e51bda59e_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistered so the manager keeps no reference to a destroyed screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		super.onDestroy();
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
		PlayerScreen.play(this, result, this.fetchErrorPath);
	}

	/** The info request is done: the pending track is forgotten. */
	void onGetAudioInfoSuccess() {
		this.pendingItem = null;
	}

	/** Composes the text of dialog 2, leaving out the empty fields. */
	void onSetCurrentInfo() {
		this.infoText = PlayerScreen.compose(this.infoTitle, this.infoArtist, this.infoAlbum,
				this.infoYear, this.infoComment, this.infoDescription);
	}

	/** Removes a dialog 2 made earlier, so the next showDialog(2) builds it from the current text. */
	void onAudioInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2 :
				// While infoRequested is false, null makes showDialog(2) show nothing.
				return this.infoRequested ? PlayerScreen.infoDialog(this, this.infoText) : null;
			case 3 :
				return PlayerScreen.progressDialog(this);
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
		// Runs on every showDialog(3), also for a reused dialog, so each long press starts a
		// request; with no pending track none starts.
		if (id == 3 && item != null) {
			PlayerScreen.requestInfo(this, item, new AudioItemRefresher(this, item),
					new AudioItemMediaInfoListener(this, item), new TrackInfoErrorToast(this));
		}
	}
}

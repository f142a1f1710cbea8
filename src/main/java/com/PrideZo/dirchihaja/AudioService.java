package com.PrideZo.dirchihaja;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback: started with an intent whose data is a track's file, it plays that file.
 * The playlist managers hand it the playlist it plays from.
 */
public class AudioService extends Service {

	/** The playlist it plays from. */
	static volatile Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// An intent without data leaves playback as it is.
		if (intent != null && intent.getData() != null) {
			if (player == null) {
				player = new MediaPlayer();
			}
			// The one player is reused; reset is needed before setDataSource can take a new file.
			player.reset();
			try {
				player.setDataSource(intent.getData().getPath());
				player.prepare();
				player.start();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}

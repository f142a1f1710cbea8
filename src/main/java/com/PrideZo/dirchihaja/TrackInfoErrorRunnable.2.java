package com.PrideZo.dirchihaja;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1580674365_fd38a4e9af outer;
	TrackInfoErrorRunnable(Audioplayer_1580674365_fd38a4e9af se) {
		outer = se;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

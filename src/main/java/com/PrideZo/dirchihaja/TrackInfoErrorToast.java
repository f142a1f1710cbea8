/*
 * Runnable that removes dialog 3 from the player and shows a long toast saying the track info
 * could not be obtained.
 */
package com.PrideZo.dirchihaja;

import android.widget.Toast;

final class TrackInfoErrorToast implements
									Runnable {
	final Audioplayer_1580502103_8e51bda59e outer;
	
	TrackInfoErrorToast(
			final Audioplayer_1580502103_8e51bda59e outerTmp) {
		this.outer = outerTmp;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

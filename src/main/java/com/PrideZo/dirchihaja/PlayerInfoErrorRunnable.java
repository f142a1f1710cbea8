/*
 * Dismisses dialog 3 on the owner and shows a long toast saying the track info could not be read.
 */
package com.PrideZo.dirchihaja;

import android.widget.Toast;

final class PlayerInfoErrorRunnable implements Runnable {
	final Audioplayer_1580676162_dd3d4d86f0 owner;

	PlayerInfoErrorRunnable(Audioplayer_1580676162_dd3d4d86f0 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

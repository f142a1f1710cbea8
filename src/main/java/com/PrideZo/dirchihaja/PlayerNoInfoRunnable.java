/*
 * Handles track info that has no media details: it dismisses dialog 3, clears the request and sets
 * the owner's track fields from the item only, leaving artist, album, genre and comment empty,
 * then shows dialog 2.
 */
package com.PrideZo.dirchihaja;

final class PlayerNoInfoRunnable implements Runnable {
	final Audioplayer_1580676162_dd3d4d86f0 owner;
	final AudioItem item;

	PlayerNoInfoRunnable(Audioplayer_1580676162_dd3d4d86f0 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.renewInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = owner.trackAlbum = owner.trackGenre = owner.trackComment = "";
		owner.trackDuration = item.duration;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}
}

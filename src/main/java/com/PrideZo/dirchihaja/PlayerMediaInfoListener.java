/*
 * Fills the owner's track fields from the item and the returned media info, or uses empty strings
 * when the info is null. It then dismisses dialog 3, marks the info as loaded and shows dialog 2.
 */
package com.PrideZo.dirchihaja;

final class PlayerMediaInfoListener implements MediaInfoListener {
	final Audioplayer_1580676162_dd3d4d86f0 owner;
	final AudioItem item;

	PlayerMediaInfoListener(Audioplayer_1580676162_dd3d4d86f0 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMediaInfo(MediaInfo info) {
		owner.removeDialog(3);
		owner.clearInfoRequest();
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackGenre = info.genre;
		} else {
			owner.trackArtist = owner.trackAlbum = owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackDuration = item.duration;
		owner.updateTrackInfo();
		owner.trackInfoLoaded = true;
		owner.renewInfoDialog();
		owner.showDialog(2);
	}
}

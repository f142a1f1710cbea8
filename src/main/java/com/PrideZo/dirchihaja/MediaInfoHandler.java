/*
 * Callback run when media info for a track arrives. It dismisses dialog 3, clears the pending
 * track and fills the screen's info fields from the info and the track, using blanks for artist,
 * album and genre when the info is null. It then composes the info text, renews the info dialog
 * and shows dialog 2.
 */
package com.PrideZo.dirchihaja;

final class MediaInfoHandler implements MediaInfoListener {
	final Audioplayer_1580674365_fd38a4e9af outer;
	final AudioItem track;
	MediaInfoHandler(Audioplayer_1580674365_fd38a4e9af screen, AudioItem track) {
		outer = screen;
		this.track = track;
	}
	@Override
	public final void onMediaInfo(MediaInfo info) {
		outer.removeDialog(3);
		Audioplayer_1580674365_fd38a4e9af.clearPendingTrack(outer);
		outer.infoTitle = track.title;							
		if (info != null) {
			outer.infoArtist = info.artist;							
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;								
		} else {
			//Blank them
			outer.infoArtist = "";							
			outer.infoAlbum = "";
			outer.infoGenre = "";											
		}
		outer.infoComment = "";								
		outer.infoDescription = track.description;
		Audioplayer_1580674365_fd38a4e9af.composeInfoText(outer);
		outer.trackInfoShown = true;
		Audioplayer_1580674365_fd38a4e9af.renewInfoDialog(outer);
		outer.showDialog(2);
	}
}

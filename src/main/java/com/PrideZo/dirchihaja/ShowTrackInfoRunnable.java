/*
 * Shows a track's info using only the track itself: it dismisses dialog 3 and clears the pending
 * track. It fills the title and description and leaves artist, album, genre and comment blank,
 * then composes the text and shows dialog 2.
 */
package com.PrideZo.dirchihaja;

final class ShowTrackInfoRunnable implements Runnable {		
	final Audioplayer_1580674365_fd38a4e9af outer;
	final AudioItem track;
	ShowTrackInfoRunnable(Audioplayer_1580674365_fd38a4e9af screen, AudioItem track) {
		outer = screen;
		this.track = track;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1580674365_fd38a4e9af.clearPendingTrack(outer);
		Audioplayer_1580674365_fd38a4e9af.renewInfoDialog(outer);
		outer.infoTitle = track.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = track.description;
		Audioplayer_1580674365_fd38a4e9af.composeInfoText(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}

/*
 * Fills the player's info fields for one audio item from a media-info result, then shows dialog 2
 * after removing dialog 3.
 */
package com.PrideZo.dirchihaja;

final class AudioItemMediaInfoListener implements
										MediaInfoListener {
	final Audioplayer_1580502103_8e51bda59e outer;
	
	final AudioItem item;
	
	AudioItemMediaInfoListener(
			final Audioplayer_1580502103_8e51bda59e outerTmp,
			final AudioItem itemTmp) {
		this.outer = outerTmp;
		this.item = itemTmp;
	}

	@Override
	public final void onMediaInfo(final MediaInfo result) {
		outer.removeDialog(3);
		outer.onGetAudioInfoSuccess();
        outer.infoTitle = this.item.title;
        // A null result blanks artist, album and year. Title and description always come from the
        // item itself, and the comment field is always blanked.
        if (result != null) {
        	outer.infoArtist = result.artist;
        	outer.infoAlbum = result.album;
            outer.infoYear = result.year;
        } else {
        	outer.infoArtist = "";
        	outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = this.item.description;
        outer.onSetCurrentInfo();
        outer.infoRequested = true;
        outer.onAudioInfoDialog();
        outer.showDialog(2);
	}
}

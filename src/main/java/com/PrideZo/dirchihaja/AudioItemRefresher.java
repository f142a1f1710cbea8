/*
 * Runnable that fills the player's info fields for one audio item with no media metadata, then
 * shows dialog 2. Artist, album, year and comment are blanked; title and description come from the
 * item. Unlike the media-info listener, it calls onAudioInfoDialog before the fields are set.
 */
package com.PrideZo.dirchihaja;

final class AudioItemRefresher implements
								Runnable {
	final Audioplayer_1580502103_8e51bda59e outer;
	
	final AudioItem item;
	
	AudioItemRefresher(
			final Audioplayer_1580502103_8e51bda59e outerTmp,
			final AudioItem itemTmp) {
		this.outer = outerTmp;
		this.item = itemTmp;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
    	this.outer.onGetAudioInfoSuccess();
    	this.outer.onAudioInfoDialog();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.onSetCurrentInfo();
        this.outer.infoRequested = true;
    	this.outer.showDialog(2);
	}
}

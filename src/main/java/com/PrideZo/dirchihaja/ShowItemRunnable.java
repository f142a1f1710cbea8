/*
 * Shows the info dialog for one track using only its title and filename, leaving artist, album,
 * genre and comment blank. Unlike ItemMediaInfoListener, this calls prepareInfoDialog before the
 * fields are set.
 */
package com.PrideZo.dirchihaja;

final class ShowItemRunnable implements Runnable
{
   final AudioItem item;
   final Audioplayer_1580669452_201f9f7666 outer;

   ShowItemRunnable(Audioplayer_1580669452_201f9f7666 activity, AudioItem trackItem)
   {
      outer = activity;
      item = trackItem;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.clearPendingRequest();
      outer.prepareInfoDialog();
      
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
      outer.infoComment = "";
      outer.infoFilename = item.filename;
      outer.applyTrackInfo();
         
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}

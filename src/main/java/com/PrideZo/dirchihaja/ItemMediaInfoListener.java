/*
 * Receives metadata for one track and shows it in the activity's info dialog. It removes dialog 3
 * and clears the pending request, then copies the item's title and filename. Artist, album and
 * genre come from mediaInfo, or are blank when it is null. The fields are then applied, and dialog
 * 2 is prepared and shown.
 */
package com.PrideZo.dirchihaja;

final class ItemMediaInfoListener implements MediaInfoListener
{
   final AudioItem item;
   final Audioplayer_1580669452_201f9f7666 outer;
   
   ItemMediaInfoListener(Audioplayer_1580669452_201f9f7666 activity, AudioItem trackItem)
   {
      outer = activity;
      item = trackItem;
   }

   @Override
   public final void onMediaInfo(MediaInfo mediaInfo)
   {
      outer.removeDialog(3);
      outer.clearPendingRequest();
      
      outer.infoTitle = item.title;
      
      if (mediaInfo != null) {
         outer.infoArtist = mediaInfo.artist;
         outer.infoAlbum = mediaInfo.album;
         outer.infoGenre = mediaInfo.genre;
      }
      else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoGenre = "";
      }
      outer.infoComment = "";
      outer.infoFilename = item.filename;
      outer.applyTrackInfo();
      
      outer.showingTrackInfo = true;
      outer.prepareInfoDialog();
      
      outer.showDialog(2);
   }
}

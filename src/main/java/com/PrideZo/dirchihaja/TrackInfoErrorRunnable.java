/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast. Either
 * constructor stores its screen as a plain Activity, because only Activity methods are used.
 */
package com.PrideZo.dirchihaja;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final android.app.Activity outer;

   TrackInfoErrorRunnable(Audioplayer_1580669452_201f9f7666 activity)
   {
      outer = activity;
   }

   TrackInfoErrorRunnable(Audioplayer_1580674365_fd38a4e9af screen) {
      outer = screen;
   }
   
   @Override
   public final void run()
   {
      outer.removeDialog(3);
      
      Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 
                                   Toast.LENGTH_LONG);
      toast.show();
   }
}

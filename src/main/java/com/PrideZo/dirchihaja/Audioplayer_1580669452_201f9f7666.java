/*
 * Player screen for one fixed playlist. onCreate registers a receiver under the playlist manager's
 * action prefix and then starts the service that loads the saved playlist. If the receiver finds
 * nothing saved, it creates an empty playlist and has the shipped tracks expanded into it and
 * saved; otherwise it shows the playlist and keeps its tracks. A tap fetches the track for
 * playback. A long press stores the track as pending and shows dialog 3, whose preparation starts
 * the info request. The info fields, once filled, become the text of dialog 2.
 */
package com.PrideZo.dirchihaja;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen of playlist 201f9f7666: lists the playlist, plays a tapped track and shows a
 * track's info, with its file name, on a long press.
 */
public class Audioplayer_1580669452_201f9f7666 extends ListActivity
{
   private static final String PLAYLIST_ID = "1580669452_201f9f7666";
   /**
    * This is the storage name used both to load the playlist and to save the expanded one.
    */
   private static final String PLAYLIST_FILENAME = "playlist_1580669452_201f9f7666";

   /**
    * This class only reads the info fields. They must be filled before applyTrackInfo composes the
    * dialog text from them.
    */
   String infoTitle;
   String infoArtist;
   String infoAlbum;
   String infoGenre;
   String infoComment;
   String infoFilename;
   /**
    * While this is false, dialog 2 cannot be created and onCreateDialog returns null for it.
    */
   boolean showingTrackInfo;
   /**
    * Passed to PlayerScreen.play along with each fetch result.
    */
   String fetchErrorMessage;

   private AudioItem pendingItem;
   private String infoText = "";
   /**
    * Empty until the receiver shows the playlist, so list positions only map to tracks after that.
    */
   private List<AudioItem> tracks = new ArrayList<AudioItem>();

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String prefix = Audioplayer_1580669452_201f9f7666_PlaylistManager.getActionPrefix();
         // A load result other than "not loaded" is taken as a loaded playlist to show.
         if (PlayerScreen.isNotLoaded(prefix, intent)) {
            // No saved playlist: the shipped tracks are expanded into a new one, then saved.
            Audioplayer_1580669452_201f9f7666_PlaylistManager.setLoadedPlaylist(
               new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
            PlayerScreen.expandShipped(Audioplayer_1580669452_201f9f7666.this, prefix,
                                       Audioplayer_1580669452_201f9f7666_PlaylistManager.class, PLAYLIST_FILENAME);
         }
         else {
            // Replacing the list keeps tapped and long-pressed positions aligned with what is on
            // screen.
            tracks = PlayerScreen.showPlaylist(Audioplayer_1580669452_201f9f7666.this,
                                               Audioplayer_1580669452_201f9f7666_PlaylistManager.getLoadedPlaylist());
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
         {
            // The pending item is set before showDialog(3), because onPrepareDialog reads it to
            // start the request.
            pendingItem = tracks.get(position);
            showDialog(3);
            return true;
         }
      });
      
      // The receiver is registered before the load service starts, so its result broadcast cannot
      // arrive unheard.
      PlayerScreen.listen(this, Audioplayer_1580669452_201f9f7666_PlaylistManager.getActionPrefix(), playlistReceiver);
      
      startService(Audioplayer_1580669452_201f9f7666_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
   }

   @Override
   protected void onDestroy()
   {
      // The receiver is unregistered here so no broadcast reaches the screen after it is
      // destroyed.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
      super.onDestroy();
   }

   @Override
   protected void onListItemClick(ListView list, View view, int position, long id)
   {
      AudioItem item = tracks.get(position);
      // Each tap starts its own fetch. The listener is given the track so the result can be
      // matched to it.
      Fetcher.fetch(this, item, new ItemFetchListener(this, item));
   }

   /**
    * The fetched track itself is not used here. Only the result and the stored error text go to
    * PlayerScreen.play.
    */
   void handleFetchResult(AudioItem item, FetchResult fetchResult)
   { PlayerScreen.play(this, fetchResult, fetchErrorMessage); }

   /**
    * The info request is done: the pending track is forgotten.
    */
   void clearPendingRequest()
   { pendingItem = null; }

   /**
    * Composes the text of dialog 2, leaving out the empty fields.
    */
   void applyTrackInfo()
   { infoText = PlayerScreen.compose(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFilename); }

   /**
    * Removes a dialog 2 made earlier, so the next showDialog(2) builds it from the current text.
    */
   void prepareInfoDialog()
   { removeDialog(2); }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      if (id == 2) {
         // Returning null from onCreateDialog means dialog 2 is not shown.
         return showingTrackInfo ? PlayerScreen.infoDialog(this, infoText) : null;
      }
      if (id == 3) {
         return PlayerScreen.progressDialog(this);
      }
      return super.onCreateDialog(id);
   }

   /**
    * Preparing dialog 3 starts the info request of the pending track.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // onPrepareDialog runs on every showDialog(3), not only the first one, so each long press
      // starts a new request. A null pending item, as after clearPendingRequest, starts none.
      AudioItem item = pendingItem;
      if (id == 3 && item != null) {
         PlayerScreen.requestInfo(this, item, new ShowItemRunnable(this, item),
                                  new ItemMediaInfoListener(this, item), new TrackInfoErrorRunnable(this));
      }
   }
}

package com.PrideZo.dirchihaja;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Player screen of playlist 201f9f7666: lists the playlist, plays a tapped track and shows a
 * track's info, with its file name, on a long press.
 */
public class Audioplayer_1580669452_201f9f7666 extends ListActivity
{
   private static final String PLAYLIST_ID = "1580669452_201f9f7666";
   private static final String PLAYLIST_FILENAME = "playlist_1580669452_201f9f7666";
   private static final String EXTRA_PREFIX = "com.PrideZo.dirchihaja.PlaylistManager.extra.";

   String infoTitle;
   String infoArtist;
   String infoAlbum;
   String infoGenre;
   String infoComment;
   String infoFilename;
   boolean showingTrackInfo;
   String fetchErrorMessage;

   private AudioItem pendingItem;
   private String infoText = "";
   private List<AudioItem> tracks = new ArrayList<AudioItem>();

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String prefix = Audioplayer_1580669452_201f9f7666_PlaylistManager.getActionPrefix();
         if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
            expandShippedPlaylist();
         }
         else {
            showPlaylist(Audioplayer_1580669452_201f9f7666_PlaylistManager.getLoadedPlaylist());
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
            pendingItem = tracks.get(position);
            showDialog(3);
            return true;
         }
      });
      
      String prefix = Audioplayer_1580669452_201f9f7666_PlaylistManager.getActionPrefix();
      IntentFilter filter = new IntentFilter();
      filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
      
      startService(Audioplayer_1580669452_201f9f7666_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
   }

   @Override
   protected void onDestroy()
   {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
      super.onDestroy();
   }

   /**
    * No saved playlist: the shipped tracks are expanded into a new one, then saved.
    */
   private void expandShippedPlaylist()
   {
      Audioplayer_1580669452_201f9f7666_PlaylistManager.setLoadedPlaylist(
         new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.playlist_title)).build());
      
      Intent intent = new Intent(Audioplayer_1580669452_201f9f7666_PlaylistManager.getActionPrefix() + "action.EXPAND",
                                 null, this, Audioplayer_1580669452_201f9f7666_PlaylistManager.class);
      intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
      intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
      intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
      intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
      intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
      intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
      startService(intent);
   }

   private void showPlaylist(Playlist playlist)
   {
      tracks = new ArrayList<AudioItem>();
      if (playlist != null && playlist.tracks != null) {
         tracks.addAll(playlist.tracks);
      }
      List<String> titles = new ArrayList<String>();
      for (AudioItem track : tracks) {
         titles.add(track.title);
      }
      setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
   }

   @Override
   protected void onListItemClick(ListView list, View view, int position, long id)
   {
      AudioItem item = tracks.get(position);
      Fetcher.fetch(this, item, new ItemFetchListener(this, item));
   }

   void handleFetchResult(AudioItem item, FetchResult fetchResult)
   {
      if (fetchResult != null) {
         startService(new Intent(this, AudioService.class).setData(Uri.fromFile(fetchResult.file)));
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_play, fetchErrorMessage), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The info request is done: the pending track is forgotten.
    */
   void clearPendingRequest()
   { pendingItem = null; }

   /**
    * Composes the text of dialog 2, leaving out the empty fields.
    */
   void applyTrackInfo()
   {
      List<String> lines = new ArrayList<String>();
      for (String value : new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFilename }) {
         if (!TextUtils.isEmpty(value)) {
            lines.add(value);
         }
      }
      infoText = TextUtils.join("\n", lines);
   }

   /**
    * Removes a dialog 2 made earlier, so the next showDialog(2) builds it from the current text.
    */
   void prepareInfoDialog()
   { removeDialog(2); }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      if (id == 2) {
         if (!showingTrackInfo) {
            return null;
         }
         return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info)
            .setMessage(infoText)
            .setPositiveButton(android.R.string.ok, null)
            .create();
      }
      if (id == 3) {
         ProgressDialog progress = new ProgressDialog(this);
         progress.setMessage(getString(R.string.getting_track_info));
         progress.setIndeterminate(true);
         return progress;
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
      final AudioItem item = pendingItem;
      if (id != 3 || item == null) {
         return;
      }
      if ("url".equals(item.type)) {
         new Handler(Looper.getMainLooper()).post(new ShowItemRunnable(this, item));
         return;
      }
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            final Audioplayer_1580669452_201f9f7666 activity = Audioplayer_1580669452_201f9f7666.this;
            try {
               final MediaInfo mediaInfo = MediaInfo.read(item);
               runOnUiThread(new Runnable()
               {
                  @Override
                  public void run()
                  { new ItemMediaInfoListener(activity, item).onMediaInfo(mediaInfo); }
               });
            }
            catch (Exception e) {
               runOnUiThread(new TrackInfoErrorRunnable(activity));
            }
         }
      }).start();
   }
}

/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * LOAD goes through loadPlaylist, EXPAND builds a new playlist from string-array resources, and
 * SAVE or a requested save after expanding goes through savePlaylist. Every step records a
 * PlaylistStatus in both the volatile status field and private shared preferences, so the static
 * getStatus, isLoading, isSaving and isExpanding can read progress from other components. The
 * static currentPlaylist is the base that EXPAND and SAVE work from, and it is replaced when a
 * load or expand broadcast goes out. CANCEL is acted on in onStartCommand, on the main thread, so
 * it can flag a job that is already running.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580502103_8e51bda59e_PlaylistManager extends IntentService
{
   /**
    * Actions for commands and broadcasts are built from PREFIX, while extra keys use the shorter
    * EXTRA_PREFIX, so senders and receivers must use these constants for the keys to match.
    */
   private static final String PREFIX = "com.PrideZo.dirchihaja.Audioplayer_1580502103_8e51bda59e.PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.PrideZo.dirchihaja.PlaylistManager.extra.";
   
   /**
    * Status is stored under this preferences file so that it outlives one service instance and can
    * be read through getStatus without a reference to the service.
    */
   private static final String PREFERENCES_NAME = "com.PrideZo.dirchihaja.Audioplayer_1580502103_8e51bda59e.PlaylistManager";
   private static final String STATUS_KEY = "STATUS";
   
   /**
    * The extra name is formed as EXTRA_PREFIX plus this key, in both loadIntent and
    * onHandleIntent.
    */
   private static final String MAX_AGE_MILLISECS_KEY = "MAX_AGE_MILLISECS";
   
   private static final String SAVE_AFTER_EXPANDING_KEY = "SAVE_AFTER_EXPANDING";
   
   // commands
   private static final String COMMAND_PREFIX = PREFIX + "action.";
   private static final String LOAD_COMMAND = COMMAND_PREFIX + "LOAD";
   private static final String EXPAND_COMMAND = COMMAND_PREFIX + "EXPAND";
   private static final String SAVE_COMMAND = COMMAND_PREFIX + "SAVE";
   private static final String CANCEL_COMMAND = COMMAND_PREFIX + "CANCEL";
   
   // broadcasts
   private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
   private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
   
   // extras
   private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
   private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
   private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String SAVE_AFTER_EXPANDING_EXTRA = 
      EXTRA_PREFIX + SAVE_AFTER_EXPANDING_KEY;
   
   /**
    * This is only assigned in onCreate, so every broadcast method assumes onCreate has already
    * run.
    */
   private LocalBroadcastManager broadcaster;
   
   /**
    * This is static, so it is shared across service instances and with callers of
    * getCurrentPlaylist and setCurrentPlaylist; it is written by setCurrentPlaylist and by both
    * the loaded and expanded broadcasts.
    */
   private static Playlist currentPlaylist = null;
   
   /**
    * These are volatile because the worker thread assigns them, while onStartCommand and onDestroy
    * read or cancel them on the main thread.
    */
   private volatile Playlist.PlaylistFile playlistFile = null;
   private volatile Playlist.PlaylistBuilder playlistBuilder = null;
   private volatile boolean cancelled = false;
   
   /**
    * broadcastError copies this value into its intent, so each failure path calls setStatus before
    * broadcasting.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   public Audioplayer_1580502103_8e51bda59e_PlaylistManager()
   {
      // The name passed to IntentService names its worker thread.
      super("Audioplayer_1580502103_8e51bda59e_PlaylistManager");
   }
   
   static public String getPrefix() { return PREFIX; }
   
   static Playlist getCurrentPlaylist() { return currentPlaylist; }
   
   /**
    * This replaces the base that the next EXPAND or SAVE will use.
    */
   static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
   
   /**
    * A max age of 0 disables the freshness check in loadPlaylist, which overrides the one-day
    * default that onHandleIntent applies when the extra is absent.
    */
   static Intent loadIntent(Context context, String filename)
   {
      Intent intent = new Intent(LOAD_COMMAND, 
                   null, context, Audioplayer_1580502103_8e51bda59e_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, filename);
      intent.putExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS_KEY, 
                      0L);
      
      return intent;
   }
   
   /**
    * The new PlaylistFile is kept in a field so that CANCEL or onDestroy can stop the read. A
    * playlist is returned only when its timestamp is recent enough. For example, with maxAgeMillis
    * 86,400,000 and a file written two hours earlier, the age is 7,200,000, which is within the
    * limit, so the result is FRESH. A timestamp in the future gives a negative age and is STALE.
    * Null covers cancelled, failed, stale and missing files, and the status tells them apart.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile == null) {
         return null;
      }
      
      Playlist playlist;
      try {
         // The time is taken before the read, so a slow read does not add to the measured age.
         long now = System.currentTimeMillis();
         playlistFile.read(this, filename);
         // A cancellation without a failure leaves the status at LOADING, and onHandleIntent then
         // reports it as CANCELLED_LOADING.
         if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
            if (playlistFile.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            playlist = null;
         }
         else {
            long playlistAge = now - playlistFile.timestamp;
            if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
               playlist = playlistFile.readPlaylist(this);
               
               setStatus(PlaylistStatus.FRESH);
               // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
            else {
               setStatus(PlaylistStatus.STALE);
               playlist = null;
            }
         }
      }
      catch (FileNotFoundException e) {
         // FileNotFoundException is a subclass of IOException and is caught first, so a missing
         // file reports NOT_FOUND rather than ERROR_LOADING.
         setStatus(PlaylistStatus.NOT_FOUND);
         playlist = null;
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
         playlist = null;
      }
      
      return playlist;
   }
   
   /**
    * This returns UNKNOWN when no status has been stored yet. valueOf throws
    * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
    */
   static PlaylistStatus getStatus(ContextWrapper app)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = app.getSharedPreferences(PREFERENCES_NAME, 
            Context.MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
         String statusName = sharedPreferences.getString(STATUS_KEY, 
                                 PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }
      
      return status;
   }
   
   static boolean isExpanding(ContextWrapper app)
   {
      return getStatus(app) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Both isLoading and isSaving count EXPANDING as in progress, as well as their own LOADING or
    * SAVING state.
    */
   static boolean isLoading(ContextWrapper app)
   {
      PlaylistStatus status = getStatus(app);  
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSaving(ContextWrapper app)
   {
      PlaylistStatus status = getStatus(app);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * commit writes synchronously, so a getStatus call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      putStatus(STATUS_KEY, status);
   }
   
   private void putStatus(String key, PlaylistStatus status)
   {
      SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 
             Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
         SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }
   
   @Override
   public void onCreate()
   { 
      super.onCreate(); 
      
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A file read in progress is cancelled unless a save is running, so a write in progress is
      // left to finish. The builder is cancelled in either case.
      if (status != PlaylistStatus.SAVING &&
          playlistFile != null &&
          (playlistFile.isPending() || playlistFile.isRunning())) {
         playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
      }
      
      if (playlistBuilder != null &&
          (playlistBuilder.isPending() || playlistBuilder.isRunning()) ) {
         playlistBuilder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (LOAD_COMMAND.equals(action)) {
            // LOADING is persisted before the filename is checked, so an empty request still moves
            // through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX +
                                                       MAX_AGE_MILLISECS_KEY, 
                   DateUtils.DAY_IN_MILLIS);
            
            // A null or empty filename is rejected without attempting a read.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               
               // Cancellation is checked after the load returns, so a CANCEL that arrives mid-read
               // wins even if a playlist was read. The status is then overwritten with
               // CANCELLED_LOADING.
               if (cancelled ||
                   (playlistFile != null && playlistFile.isCancelled()) ||
                   (playlistBuilder != null && playlistBuilder.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else {
                  if (playlist != null) {
                     broadcastPlaylistLoaded(playlist, filename);
                  }
                  else {
                     // The not-loaded broadcast carries the status, so receivers can tell
                     // NOT_FOUND, STALE and ERROR_LOADING apart.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(Audioplayer_1580502103_8e51bda59e_PlaylistManager.STATUS_EXTRA, 
                                              status.name());
                     broadcastIntent.putExtra(Audioplayer_1580502103_8e51bda59e_PlaylistManager.FILENAME_EXTRA, 
                                              filename);
                     broadcaster.sendBroadcast(broadcastIntent);
                  }
              }
            }
         }
         else if (EXPAND_COMMAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // The current shared playlist supplies the id, title and metadata for the expanded
            // playlist.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            
            Playlist resultPlaylist = null;
            String playlistId = basePlaylist.id;
            
            // Callers are expected to supply all four array ids. A missing extra becomes 0, and 0
            // is passed unchanged to getStringArray.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = 
               intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // A null filename passes this test, because "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = (! "".equals(filename)) && 
               intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            
            // A CANCEL that arrived before this point stops the job before any resources are read.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, basePlaylist.id);
               return;
            }
            else if (basePlaylist != null) {
               Resources resources = getResources();
               if (resources != null) {
                  playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, 
                                                                 basePlaylist.title);
                  if (playlistBuilder != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = 
                        resources.getStringArray(descriptionsResId);
                     String[] trackTypes = 
                        resources.getStringArray(trackTypesResId);
                     // The base playlist's description, album, artist and cover art are copied
                     // onto the builder, so the expanded playlist keeps them alongside the tracks
                     // from the four arrays.
                     playlistBuilder.description = basePlaylist.description;
                     playlistBuilder.album = basePlaylist.album;
                     playlistBuilder.artist = basePlaylist.artist;
                     playlistBuilder.coverArt = basePlaylist.coverArt;
                     resultPlaylist = playlistBuilder.addTracks(files, titles, descriptions, 
                                        trackTypes).build();
                  }
               }
            }
            
            // A cancelled builder takes priority over a result it may have produced.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else if (resultPlaylist != null) {
               // signal AudioService that the playlist is ready
               setStatus(PlaylistStatus.EXPANDED);
               // broadcastPlaylistExpanded replaces currentPlaylist, and the save that follows
               // uses resultPlaylist directly.
               AudioService.onPlaylistExpanded(resultPlaylist);
               
               broadcastPlaylistExpanded(resultPlaylist);
               
               if (saveAfterExpanding) {
                  savePlaylist(resultPlaylist, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (SAVE_COMMAND.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            
            // A null currentPlaylist, or a null or empty filename, ends in ERROR_SAVING inside
            // savePlaylist.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
         }
         else if (CANCEL_COMMAND.equals(action)) {
            // handled in onStartCommand
         }
      }
   }
   
   /**
    * This runs on the main thread before the intent is queued, so CANCEL can set flags while the
    * worker is busy. The shown code never resets cancelled, so it stays true for the rest of this
    * instance's life.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null) {
         final String action = intent.getAction();
         if (CANCEL_COMMAND.equals(action)) {
            cancelled = true;
            
            if (playlistFile != null) {
               playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (playlistBuilder != null) {
               playlistBuilder.cancel();
            }
            
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still pending or running.
            stopSelf();
         }
      }
      
      // The superclass still queues CANCEL, and it reaches onHandleIntent, where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * The playlist is wrapped in a new PlaylistFile held in the field, and status is set to SAVING
    * first, so onDestroy leaves the write alone. Only a successful write returns early; any
    * rejected input or IOException falls through to ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist != null && filename != null && ! "".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistFile(playlist);
         if (playlistFile != null) {
           try {
              playlistFile.write(this, filename);
              setStatus(PlaylistStatus.SAVED);
              broadcastSaved(filename);
              return;
           }
           catch (IOException e) {
              e.printStackTrace();
           }
         }
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   private void broadcastPlaylistLoaded(Playlist playlist, String filename)
   {
      if (playlist != null) {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         // currentPlaylist is set before the broadcast, so a receiver that calls
         // getCurrentPlaylist gets the loaded playlist.
         currentPlaylist = playlist;
         broadcastIntent.putExtra(FILENAME_EXTRA, filename);
         broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
                                  playlist.id);
         broadcaster.sendBroadcast(broadcastIntent);
      }
   }
   
   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      if (playlist != null) {
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = playlist;
         broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, 
                                  playlist.id);
         broadcaster.sendBroadcast(broadcastIntent);
      }
   }
   
   private void broadcastSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(FILENAME_EXTRA, filename);
      broadcaster.sendBroadcast(broadcastIntent);
   }
   
   /**
    * The filename and playlist id are added only when they are not null, and the status always
    * comes from the field.
    */
   private void broadcastError(String filename, String playlistId) 
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ERROR_BROADCAST);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(STATUS_EXTRA, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(FILENAME_EXTRA, filename);
      }
      
      if (playlistId != null) {
         broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
      }
      
      broadcaster.sendBroadcast(broadcastIntent);
   }
}

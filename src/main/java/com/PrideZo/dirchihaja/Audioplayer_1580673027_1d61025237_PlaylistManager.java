/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and keeps it only if it is fresh enough. EXPAND rebuilds the loaded playlist with extra tracks
 * taken from string-array resources, and SAVE writes the loaded playlist to a file. The current
 * playlist lives in a static field shared across intents, so EXPAND and SAVE act on whatever LOAD
 * or EXPAND last stored there. Each status change goes both to a volatile field and to
 * SharedPreferences, which lets other components poll it through readStatus and the is* helpers;
 * results leave as local broadcasts, and a CANCEL intent is handled on the main thread in
 * onStartCommand.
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

public class Audioplayer_1580673027_1d61025237_PlaylistManager extends IntentService {
	
	/**
	 * Last value passed to setStatus. It is volatile because onDestroy and onStartCommand run on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The reader or writer and the builder of the current job. They are kept in fields so a CANCEL
	 * arriving on the main thread can reach them, and each new load, save or expand replaces them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only onStartCommand sets this, to true, and nothing in this class clears it, so every later
	 * job in the same instance takes the cancelled path.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single intent and is shared by every instance in the process. LOAD
	 * and EXPAND write it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates an intent that will send a PlaylistManager intent to load the given playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service explicitly; onHandleIntent tells the jobs apart by matching this
		// exact action string.
		Intent intent = new Intent("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.action.LOAD", 
							  null, context, Audioplayer_1580673027_1d61025237_PlaylistManager.class); 
		intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME", filename);
		//Providing a max age of 0 to indicate loading all lists is allowed
		intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audioplayer_1580673027_1d61025237_PlaylistManager() {
		super("Audioplayer_1580673027_1d61025237_PlaylistManager");
	}

	/**
	 * Loads the playlist from the given file and creates a Playlist object from it.
	 * Returns null if loading was cancelled or failed, or if the file is stale.
	 * @param filename the file name of the playlist
	 * @param maxAgeMillis the maximum number of milliseconds since the file was written to consider the playlist fresh.
	 * Provide maxAge of 0 to consider all versions of the playlist to be fresh.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			this.playlistFile = new Playlist.PlaylistFile();
			if (this.playlistFile != null) {
				// The time is taken before the read, so the age check measures from the start of
				// loading and a slow read cannot push a file past its limit.
				final long current_time = System.currentTimeMillis();
				// read can mark itself cancelled or failed instead of throwing, so both outcomes
				// are checked right after it.
				this.playlistFile.read(this, filename);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					final long file_loaded_time = this.playlistFile.timestamp;
					// Example with the default limit of DateUtils.DAY_IN_MILLIS, 86,400,000 ms: a
					// file written 2 hours earlier gives 7,200,000 and is FRESH. One written 25
					// hours earlier gives 90,000,000 and is STALE, so null is returned. A
					// timestamp later than the current time gives a negative value, which is stale
					// unless maxAgeMillis is 0 or less.
					final long time_since = current_time - file_loaded_time; 
					if (maxAgeMillis <= 0 || ((time_since >= 0 && time_since <= maxAgeMillis) )) {
						playlist = this.playlistFile.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// This runs before onHandleIntent checks for cancellation, so AudioService
						// receives the list even when the caller then reports the load as
						// cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistFile.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();			
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Fetches the playlist's current status and returns it
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pl_status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared_prefs = context.getSharedPreferences(
				"com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager", Context.MODE_PRIVATE);
		if (shared_prefs != null && shared_prefs.contains("STATUS")) {
			pl_status = PlaylistStatus.valueOf(shared_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pl_status;
	}
	
	/**
	 * Matches the start of the action and broadcast names used here. The extra keys use the
	 * shorter prefix and do not start with this one.
	 */
	public static String getPrefix() {
		return "com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.";
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports busy at once.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the sender gives no max age; createLoadIntent sends 0,
				// which accepts a file of any age.
				final long allow_cache_millisecs = intent.getLongExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				// A null or empty name goes to ERROR_LOADING. broadcastError adds the filename
				// extra only when it is non-null.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, allow_cache_millisecs);
					// Counts as cancelled if CANCEL arrived, if the reader was cancelled, or if a
					// builder left by an earlier EXPAND in this instance is cancelled.
					if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) { 
						if (playlist != null) {
							//Playlist loaded, was not cancelled. Broadcast this
							if (playlist != null) {
								final Intent loaded_intent = new Intent();
								loaded_intent.setAction("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static list is set before the broadcast, so receivers
								// calling getLoadedPlaylist see the new list.
								setLoadedPlaylist(playlist);
								loaded_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME", filename);
								loaded_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcastManager.sendBroadcast(loaded_intent);
							}
						} else {
							//Playlist could not be loaded (missing, stale or failed).
							//Broadcast that it was not loaded
							final Intent errored_intent = new Intent();
							errored_intent.setAction("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errored_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
							errored_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.STATUS", this.status.name());
							errored_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME", filename);					
							this.broadcastManager.sendBroadcast(errored_intent);
						}
					} else {
						//Loading was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						// broadcastError sends this.status, so setStatus has to come first for the
						// broadcast to carry CANCELLED_LOADING; the same order is kept at every
						// broadcastError call.
						this.broadcastError(filename, null);
					}					
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if ("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// With nothing loaded, EXPAND ends in ERROR_EXPANDING and an ERROR broadcast that
				// has neither a filename nor an id.
				final Playlist loaded_list = Audioplayer_1580673027_1d61025237_PlaylistManager.getLoadedPlaylist();
				Playlist new_playlist = null;
				if (loaded_list != null) {
					// Each of the four extras names a string-array resource; the arrays are read
					// and passed together to addTracks.
					final int file_res_id = intent.getIntExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int types_res_id = intent.getIntExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so only the flag decides.
					// savePlaylist then turns a null name into ERROR_SAVING.
					final boolean save_after_expanding = (!"".equals(filename) && 
														  intent.getBooleanExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
														  false));
					// The cancel check runs before any resources are read, and this path returns
					// without building anything.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loaded_list.id);
						return;
					} else if (loaded_list != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder starts with the loaded list's id and title, and the
							// lines below copy its other attributes, so the expanded list keeps
							// them.
							this.playlistBuilder = new Playlist.PlaylistBuilder(loaded_list.id, loaded_list.title);
							if (this.playlistBuilder != null) {
								final String[] files = res.getStringArray(file_res_id);
								final String[] titles = res.getStringArray(titles_res_id);
								final String[] descriptions = res.getStringArray(descriptions_res_id);
								final String[] track_types = res.getStringArray(types_res_id);
								
								//Now copy the rest of the attributes of the loaded list to the builder, 
								//then add the new items
								this.playlistBuilder.tracks = loaded_list.tracks;
								this.playlistBuilder.category = loaded_list.category;
								this.playlistBuilder.description = loaded_list.description;
								this.playlistBuilder.version = loaded_list.version;

								final Playlist.PlaylistBuilder new_list = this.playlistBuilder.addTracks(files, titles,
										descriptions, track_types);
								new_playlist = new_list.build();
							}
						} 
					}

					// This check comes after build, so a CANCEL arriving during addTracks or build
					// wins over a finished result.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loaded_list.id);
					} else if (new_playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						//Post the expanded play list for all applicable listeners to process
						AudioService.onPlaylistExpanded(new_playlist);
						//Let receivers know that the playlist was expanded
						if (new_playlist != null) {
							final Intent expanded_intent = new Intent();
							expanded_intent.setAction("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1580673027_1d61025237_PlaylistManager.setLoadedPlaylist(new_playlist);
							expanded_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
							this.broadcastManager.sendBroadcast(expanded_intent);
						}
						// Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							this.savePlaylist(new_playlist, filename);
						}
					} else {
						//Expanding failed; broadcast an error
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loaded_list.id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment; a null list ends in
				// ERROR_SAVING.
				final Playlist list_to_store = Audioplayer_1580673027_1d61025237_PlaylistManager.getLoadedPlaylist();
				final String filename = intent.getStringExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME");
				this.savePlaylist(list_to_store, filename);
			} else if ("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.action.CANCEL".equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the list and broadcasts PLAYLIST_SAVED on success. A null list, a null or empty name,
	 * or an IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist new_playlist, String filename) {
		if (new_playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(new_playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returning here skips the error path at the end of the method.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step: the field is what broadcastError sends,
	 * and the preference is what readStatus sees.
	 */
	private void setStatus(PlaylistStatus pl_status) {
		this.status = pl_status;
		this.storeStatus("STATUS", pl_status);
	}

	private void broadcastSaved(String filename) {
		final Intent saved_intent = new Intent();
		saved_intent.setAction("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
		saved_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(saved_intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences shared_prefs = this.getSharedPreferences(
				"com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager", Context.MODE_PRIVATE);
		if (shared_prefs != null) {
			SharedPreferences.Editor editor = shared_prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so a readStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed. The filename and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String list_id) {
		final Intent error_intent = new Intent();
		error_intent.setAction("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.broadcast.ERROR");
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			error_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME", filename);
		}
		if (list_id != null) {
			error_intent.putExtra("com.PrideZo.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", list_id);
		}
		this.broadcastManager.sendBroadcast(error_intent);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, and every broadcast in this class depends on
		// this manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * These helpers read the stored status, not the live field, so they need no instance of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (Audioplayer_1580673027_1d61025237_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if the PlaylistManager is busy
	 * @return true if the PlaylistManager is busy with a load or expand
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = Audioplayer_1580673027_1d61025237_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * Checks if the PlaylistManager is busy
	 * @return true if the PlaylistManager is busy with a save or expand
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = Audioplayer_1580673027_1d61025237_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}		

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so a CANCEL
		// takes effect here instead of waiting in the queue behind the running job.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.PrideZo.dirchihaja.Audioplayer_1580673027_1d61025237.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}
				// stopSelf leads to onDestroy, which again cancels a reader or builder that is
				// still pending or running.
				this.stopSelf();
			}
		}
		// The super call still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file is left alone, so stopping the service does not
		// cancel a write in progress.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			//If a read or write is still in progress, cancel it
			this.playlistFile.state = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			//If the builder is still working, cancel it
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	};	
}

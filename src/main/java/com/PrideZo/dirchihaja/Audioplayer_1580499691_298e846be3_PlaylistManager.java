/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the task by intent action and reading its inputs from extras. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the isBusy helpers. Results go out as local broadcasts.
 * Successful loads and expansions also replace the static current playlist, which expand and save
 * read as their input. A cancel intent acts on the main thread in onStartCommand, setting flags
 * that the worker checks after each step.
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

/**
 * Service that loads, expands and saves playlists in the background.
 */
public class Audioplayer_1580499691_298e846be3_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus. Broadcasts send its name as EXTRA_STATUS, and onDestroy
	 * reads it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by a cancel intent and read by the worker thread. Nothing here
	 * resets it, so any later load or expand handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * File object of the current load or save. It is kept in a field so that cancel and onDestroy
	 * can set its state to CANCELLED while the worker is still using it.
	 */
	private volatile Playlist.PlaylistFile file;
	
	/**
	 * Builder of the current expansion, kept reachable from cancel and onDestroy for the same
	 * reason.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Static, so it is shared across service instances. Successful load and expand broadcasts set
	 * it, and expand and save take it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Callers to PlaylistManager
	 */
	private static final String ACTION_CANCEL =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_LOAD =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.action.SAVE";

	/**
	 * Used by all three actions. A missing or empty name fails load and save, and an empty name
	 * also turns off saving after expanding.
	 */
	private static final String EXTRA_FILENAME =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME";
    
    /**
     * Zero or a negative value accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	/**
	 * The four resource ids name parallel string arrays, which are passed to addTracks in this
	 * order: files, titles, descriptions, track types.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Callees from PlaylistManager
	 */
	private static final String BROADCAST_ERROR =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Carries status.name() in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.PrideZo.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Preference file and key that hold the last status name; readStatus reads them back from any
	 * component's context.
	 */
	private static final String PREFS_NAME =
			"com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Set in onCreate; every broadcast helper relies on it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audioplayer_1580499691_298e846be3_PlaylistManager() {
		super("Audioplayer_1580499691_298e846be3_PlaylistManager");
	}

	// Load request without an age limit
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1580499691_298e846be3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 makes loadPlaylist skip the age check, whereas leaving the extra out would apply the
		// one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Matches the prefix of the action and broadcast constants but not of the extra keys, which
	 * use a shorter prefix.
	 */
	public static String getNamePrefix() {
		return "com.PrideZo.dirchihaja.Audioplayer_1580499691_298e846be3.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent would only reach it after the running
			// request finished. The flags set here are read by the worker afterwards.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.file != null) {
					this.file.state = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAgeMillisecs
						= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading returns, so a cancel during the read
					// turns any result, even a loaded playlist, into CANCELLED_LOADING.
					if (this.cancelled || (this.file != null && this.file.isCancelled())
						|| this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// EXTRA_STATUS then carries whatever loadPlaylist set, such as STALE or
						// NOT_FOUND.
						broadcastPlaylistNotLoaded(filename);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the static current playlist, so a successful load or a
				// setCurrent call must come first.
				final Playlist currentPlaylist = getCurrent();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;
					final String currentPlaylistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing (null) name passes this test because "".equals(null) is false;
					// savePlaylist later rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An early cancel returns at once and skips the checks below.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.builder
									= new Playlist.PlaylistBuilder(
											currentPlaylist.id, currentPlaylist.title);
							if (this.builder != null) {
								final String[] files
										= resources.getStringArray(filesResId);
								final String[] titles
										= resources.getStringArray(titlesResId);
								final String[] descriptions
										= resources.getStringArray(descriptionsResId);
								final String[] trackTypes
										= resources.getStringArray(trackTypesResId);
								// Location, author, genre and cover are copied from the current
								// playlist; tracks come only from the four resource arrays.
								this.builder.location = currentPlaylist.location;
								this.builder.author = currentPlaylist.author;
								this.builder.genre = currentPlaylist.genre;
								this.builder.cover = currentPlaylist.cover;
								expandedPlaylist
										= this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during building takes precedence over both an error and a built
					// playlist.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						// AudioService is told first, and the broadcast then makes the result
						// current. Saving comes last, so a failed save replaces EXPANDED with
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				final Playlist currentPlaylist = getCurrent();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// Pending or running file work is marked cancelled unless a save is under way, so a write
		// is left to finish. The builder is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING
			&& this.file != null && (this.file.isPending() || this.file.isRunning())) {
			this.file.state = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}
    
    /**
     * Returns null when the file is missing, stale, cancelled, reports an error or fails to read,
     * and sets the matching status; a cancelled file sets no status here.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
    	Playlist playlist = null;
    	long currentTimeMillis = 0;
    	long duration = 0;
    	this.file = new Playlist.PlaylistFile();
    	if (this.file != null) {
	    	try {
	    		// The time is taken before reading, so the file's age is measured from when the
	    		// read started.
	    		currentTimeMillis = System.currentTimeMillis();
		    	this.file.read(this, fileName);
		    	if (!this.file.isCancelled() && !this.file.hasFailed()) {
			    	// Example: with a timestamp 1,000 ms old and a maximum of 86,400,000 the file
			    	// is accepted. A timestamp in the future gives a negative duration and counts
			    	// as stale.
			    	duration = currentTimeMillis - this.file.timestamp;
			    	if (maxAgeMillisecs <= 0
			    		|| duration >= 0 && duration <= maxAgeMillisecs) {
			    		playlist = this.file.readPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			    		// AudioService gets the playlist here, before onHandleIntent checks for
			    		// cancellation.
			    		AudioService.onPlaylistLoaded(playlist);
			    	} else {
			    		// Playlist too old
			    		setStatus(PlaylistStatus.STALE);
			    		playlist = null;
			    	}
		    	} else if (this.file.hasFailed()) {
		    		// A cancelled read sets no status here; the caller sets CANCELLED_LOADING.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
	    	} catch (final FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		playlist = null;
	    	} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
    	}
    	return playlist;
    } // Audioplayer_1580499691_298e846be3_PlaylistManager.loadPlaylist
    
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Rejects the input before touching this.file, so a bad request leaves the previous file
		// object in place.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel reach this save's file, while onDestroy leaves it
			// alone as long as the status is SAVING.
			this.file = new Playlist.PlaylistFile(playlist);
			if (this.file != null) {
		    	try {
		    		this.file.write(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
		    	} catch (final IOException e) {
		    		e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
		    	}
			}
		}
	}
	
	/**
	 * Static accessors, so other classes can read or seed the playlist that expand and save use.
	 */
	static Playlist getCurrent() {
		return currentPlaylist;
	}
	
	static void setCurrent(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist changes only when a load succeeds and this broadcast is sent.
			setCurrent(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Takes a ContextWrapper so any component can read the same preference file. A missing key
	 * gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored name is not a
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			if (statusPreferences.contains(PREF_STATUS)) {
				status
	   					= PlaylistStatus.valueOf(
							statusPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isBusySaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy for both saving and loading, since an expansion may end with a
		// save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The field is updated first, so broadcasts sent right after report the same status that is
	 * stored.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences statusPreferences
				= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			final SharedPreferences.Editor statusEditor = statusPreferences.edit();
			if (statusEditor != null) {
				statusEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, and its boolean result is
				// ignored.
				statusEditor.commit();
			}
		}
	}
	
	/**
	 * The status comes from the field, so callers set it before calling. A null name or id is left
	 * out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the playlist becomes current only when this broadcast is sent.
			setCurrent(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent only after write returned without an IOException.
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
}

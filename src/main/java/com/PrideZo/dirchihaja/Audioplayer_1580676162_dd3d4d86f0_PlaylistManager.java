/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * shared preferences, so the static isLoadingOrExpanding, isExpanding and isSavingOrExpanding
 * checks can read it without a service instance. A load stores its result in the static
 * currentPlaylist. An expand needs that playlist, merges tracks from four resource arrays into it
 * and can save the result, and a save writes currentPlaylist. A cancel request is caught in
 * onStartCommand on the main thread, where it flags the running file or builder while
 * onHandleIntent is still busy.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580676162_dd3d4d86f0_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.action.CANCEL";
    // broadcast actions
    public static final String BROADCAST_ERROR =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // extras
    public static final String EXTRA_FILES_RES_ID =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.PrideZo.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a single service instance: LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it. An EXPAND with no prior load ends in ERROR_EXPANDING.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because these fields are written on the worker thread and read on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audioplayer_1580676162_dd3d4d86f0_PlaylistManager() {
        super("Audioplayer_1580676162_dd3d4d86f0_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file, so a caller can start it with startService.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1580676162_dd3d4d86f0_PlaylistManager.class);
        playlistLoadIntent.putExtra(EXTRA_FILENAME, playlistFilename);

        // A max age of 0 disables the staleness check.
        playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return playlistLoadIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, and the
     * status records which of these happened. The time is taken before read(), so a slow read does
     * not add to the age. For example, a file saved 1,000 ms ago with a max age of 86,400,000 is
     * fresh. A timestamp in the future gives a negative age and counts as stale whenever a max
     * age is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
            try {
                final long currentTime = System.currentTimeMillis();
                playlistStorage.read(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    final long playlistAgeMilliseconds =
                            currentTime - playlistStorage.timestamp;
                    // If a max age is set and the age is negative or higher
                    // than the max age, the playlist is considered to be stale.
                    final boolean isStale =
                            maxAgeMilliseconds > 0 &&
                                    (playlistAgeMilliseconds < 0 ||
                                            playlistAgeMilliseconds > maxAgeMilliseconds);
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Only the success path returns early, after the SAVED broadcast. A null playlist, a null or
     * empty filename or an IOException from write all fall through to ERROR_SAVING and an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistFile(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus already sees
     * the new value.
     */
    private void saveStatusValue(String key, PlaylistStatus value) {
        final SharedPreferences preferences = this.getSharedPreferences(
                "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusValue("STATUS", newStatus);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must be a
     * PlaylistStatus constant name, since valueOf accepts only those.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before this call, so receivers can tell which step
        // failed, such as CANCELLED_LOADING or ERROR_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Shared prefix of the action and broadcast strings, so a receiver can match them all. The
     * extra keys use a different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.PrideZo.dirchihaja.Audioplayer_1580676162_dd3d4d86f0.PlaylistManager.";
    }

    /**
     * These checks go by the persisted status and not by the instance field, so any component with
     * a context can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a pending or running load is flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
        }

        if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age is 1 day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after the load, so a cancel that arrives during read() gives
                // CANCELLED_LOADING and not a NOT_LOADED broadcast.
                if (cancelled ||
                        ((playlistStorage != null) && (playlistStorage.isCancelled())) ||
                        ((playlistBuilder != null) && (playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets the playlist that was just loaded.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND as set in loadPlaylist.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // The four resource ids default to 0 when absent. Callers must supply all of them,
                // since each one is resolved with getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (playlistBuilder != null) {
                            final String[] filepaths = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistBuilder.author = playlist.author;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.genre = playlist.genre;
                            // The builder starts from the current playlist's tracks, so the
                            // resource arrays are added to them and do not replace them.
                            playlistBuilder.tracks = playlist.tracks;

                            expandedPlaylist = playlistBuilder.addTracks(filepaths, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel from onStartCommand or onDestroy that reached the builder
                // during build().
                if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that read the current
                        // playlist see the expanded one.
                        currentPlaylist = expandedPlaylist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                    // The status then moves from EXPANDED to SAVING and ends at SAVED or
                    // ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // With no loaded playlist or no filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // ACTION_CANCEL is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a cancel
        // takes effect at once instead of waiting in the queue. The CANCEL intent is still passed
        // to super and queued, but onHandleIntent has no branch for it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            // Cancels a running load or save
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            // Cancels a running expansion
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping the service leads to onDestroy, which flags a pending or running builder as
            // cancelled again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

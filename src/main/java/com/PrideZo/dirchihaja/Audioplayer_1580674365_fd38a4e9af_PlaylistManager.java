/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * and reports each outcome with a local broadcast. Load reads a playlist file and rejects it if it
 * is too old, expand builds a new playlist from string-array resources on top of the current
 * playlist, and save writes the current or freshly expanded playlist to a file. The current
 * playlist lives in a static field that load and expand set and that expand and save read. Every
 * status change goes into a volatile field and into SharedPreferences, so the static helpers can
 * report progress to any component that has a context. Cancel intents are handled in
 * onStartCommand on the main thread so they can stop the loader or builder while it is still
 * running.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580674365_fd38a4e9af_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; it is set just before the loaded or expanded
     * broadcast is sent, so receivers see the new playlist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever PlaylistFile is active: the reader during a load, or the writer during a
     * save, so cancellation reaches both.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    // Must create a default constructor
    public Audioplayer_1580674365_fd38a4e9af_PlaylistManager() {
        super("Audioplayer_1580674365_fd38a4e9af_PlaylistManager");
    }

    /**
     * Create an intent for loading a playlist.
     *
     * @param context the context
     * @param fileName the name of the file to load
     * @return intent for loading the playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Setting the max age to 0 turns off the staleness check in loadPlaylist, so a file of any
        // age is accepted; intents without this extra get a one-day limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580674365_fd38a4e9af_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so cancelling the service never interrupts a write;
        // only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, not in onHandleIntent, because intents run one at a time on the
        // worker thread and a queued cancel would only run after the work it should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle an intent passed to the service.
     * 
     * @param intent the intent to handle
     */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // loadPlaylist returns null both on cancel and on failure, so the cancel flags are
                // checked here to report a cancel as CANCELLED_LOADING instead of "not loaded".
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                } else {
                    // The broadcast carries the status that loadPlaylist set, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why loading failed.
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once into a local, so a setCurrentPlaylist call during
                // the build cannot change which parent is used.
                Playlist parentPlaylist = currentPlaylist;
                String parentPlaylistId = null;
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    parentPlaylistId = parentPlaylist.id;
                }
                // Each id names a string array resource and defaults to 0 when the extra is
                // absent.
                final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test when the flag is set, but savePlaylist then
                // rejects it and reports ERROR_SAVING.
                final boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                    return;
                } else if (parentPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesID),
                                titles = r.getStringArray(titlesID),
                                descriptions = r.getStringArray(descriptionsID),
                                types = r.getStringArray(typesID);
                            expander.copyright = parentPlaylist.copyright;
                            expander.bitRate = parentPlaylist.bitRate;
                            expander.author = parentPlaylist.author;
                            expander.options = parentPlaylist.options;
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel that arrives while the tracks are being built throws away the result,
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then the broadcast sets the current playlist,
                    // and only then is the playlist saved, so a failed save does not undo the
                    // expansion.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (savePlaylist) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current; if there is none, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads SharedPreferences, not the instance field, so it can be called without a service
     * instance; a missing key gives UNKNOWN, and a stored name that is not an enum constant makes
     * valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if ((prefs = context.getSharedPreferences(MY_NAME, MODE_PRIVATE)) != null
                && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        if ((fileLoader = new Playlist.PlaylistFile()) != null) {
            try {
                // The time is taken before the read, so the age is measured from the moment
                // loading started.
                final long now = System.currentTimeMillis();
                fileLoader.read(this, fileName);
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With maxAge set to DAY_IN_MILLIS (86,400,000), an age of 1,000 is fresh, but
                // 90,000,000 is STALE, and so is a negative age, meaning a timestamp in the
                // future; a maxAge of 0 or less skips the check.
                final long age = (now - fileLoader.timestamp);
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    Playlist playlist = fileLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh playlist reaches AudioService; the static current playlist is
                    // set later, in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    public static String getActionPrefix() {
        // Every ACTION_ constant begins with this prefix.
        return MY_NAME + '.';
    }

    /**
     * Sets the application's current playlist.
     *
     * @param playlist the playlist to make the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the application's current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Whether or not the service is expanding the current playlist.
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Whether or not the service is loading a playlist.
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // An expansion also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Whether or not the service is saving the current playlist.
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // An expansion also counts as saving.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.write(this, fileName);
                // The status is stored before the broadcast, so a receiver that calls getStatus
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for a null playlist or an empty file name and after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The field is updated first for this instance; the preference copy is what the static
        // helpers read.
        saveStatus(PREF_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(MY_NAME + BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(MY_NAME + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason is sent as the enum constant's name string.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(MY_NAME + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, not sent as null extras.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(MY_NAME + BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(MY_NAME + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences.Editor prefs;
        SharedPreferences settings = getSharedPreferences(MY_NAME, MODE_PRIVATE);
        if (settings != null && (prefs = settings.edit()) != null) {
            prefs.putString(key, newStatus.name());
            // commit writes synchronously, so the new status is visible to getStatus as soon as
            // setStatus returns.
            prefs.commit();
        }
    }

    /**
     * Also names the SharedPreferences file that holds the status.
     */
    private static final String MY_NAME = "com.PrideZo.dirchihaja.Audioplayer_1580674365_fd38a4e9af.PlaylistManager";
    public static final String ACTION_LOAD = MY_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = MY_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = MY_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL = MY_NAME + ".action.CANCEL";
    /**
     * BROADCAST_ values are suffixes; they become actions only after being appended to MY_NAME.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ".broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.PrideZo.dirchihaja.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.PrideZo.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PrideZo.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.PrideZo.dirchihaja.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.PrideZo.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.PrideZo.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PrideZo.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.PrideZo.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.PrideZo.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PREF_KEY_STATUS = "STATUS";
}

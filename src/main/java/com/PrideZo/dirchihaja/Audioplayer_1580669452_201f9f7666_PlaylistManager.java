/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and the
 * intent's action picks the branch in onHandleIntent. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and its helpers, while results go out as local broadcasts. The last loaded or
 * expanded playlist sits in a static field that expand and save read, so both need a successful
 * load first. Cancel requests act on arrival in onStartCommand by flagging the running loader or
 * builder, and onDestroy does the same unless a save is under way.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audioplayer_1580669452_201f9f7666_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share this prefix; the extras use a shorter prefix of their own.
     */
    private static final String ACTION_PREFIX_MGR =
            "com.PrideZo.dirchihaja.Audioplayer_1580669452_201f9f7666.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX_MGR+"action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX_MGR+"action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX_MGR+"action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX_MGR+"action.CANCEL";

    private static final String BROADCAST_PREFIX_MGR =
            "com.PrideZo.dirchihaja.Audioplayer_1580669452_201f9f7666.PlaylistManager.";

    /**
     * Public so receivers can register for these actions with LocalBroadcastManager; every
     * broadcast sent here also carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX_MGR+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX_MGR+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX_MGR+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX_MGR+"broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for failures and cancellations, with EXTRA_STATUS naming the status and, where known,
     * the filename or playlist id.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX_MGR+"broadcast.ERROR";

    public static final String EXTRA_PREFIX_MGR =
            "com.PrideZo.dirchihaja.PlaylistManager.";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX_MGR+"extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX_MGR+"extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX_MGR+"extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX_MGR+"extra.PLAYLIST_ID";

    /**
     * Holds PlaylistStatus.name() as text, so receivers turn it back with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX_MGR+"extra.STATUS";

    /**
     * Expand requests must supply all four of these string-array resource ids; a missing extra
     * reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX_MGR+"extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX_MGR+"extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX_MGR+"extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX_MGR+"extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel the running job.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so the playlist outlives one service instance; expand and save work on it, and a
     * successful load or expand replaces it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * broadcastError reads this field, so setStatus must run before each error broadcast.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and not reset in this instance; checked before expanding and
     * after loading.
     */
    private volatile boolean cancelled;

    /**
     * Sends a maximum age of 0, which loadPlaylist takes as accepting any age; without this extra
     * onHandleIntent would use a one day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent;

        loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580669452_201f9f7666_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;

    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and the stored
     * timestamp is recent enough; otherwise returns null with the reason left in the status.
     * Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms before the call, the
     * age is over the limit, so the result is null with status STALE. A future timestamp gives a
     * negative age, which is also STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist playlist;
        PlaylistStatus returnStatus = null;

        playlist = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {

                long existingPlaylistAge;
                long currTimeInMillisecs;

                // Taken before the read, so the age is reckoned from when reading began.
                currTimeInMillisecs = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    existingPlaylistAge = currTimeInMillisecs - loader.timestamp;

                    if (maxAgeInMillisecs <= 0 || (existingPlaylistAge >= 0 && existingPlaylistAge <= maxAgeInMillisecs)) {

                        playlist = loader.readPlaylist(this);
                        // FRESH is set and the audio service told before onHandleIntent stores the
                        // playlist and sends the loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);

                    } else {

                        returnStatus = PlaylistStatus.STALE;

                    }
                } else if (loader.hasFailed()) {
                    returnStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException fnf) {
                // This catch has to come before the IOException one because FileNotFoundException
                // is a subclass of it; a missing file reports NOT_FOUND, not ERROR_LOADING.
                returnStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException io) {
                io.printStackTrace();
                returnStatus = PlaylistStatus.ERROR_LOADING;
            }

            // The status stays unchanged when the loader was cancelled
            if (returnStatus != null) {
                setStatus(returnStatus);
            }

        }

        return playlist;
    }

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audioplayer_1580669452_201f9f7666_PlaylistManager() {
        super("Audioplayer_1580669452_201f9f7666_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_MGR;
    }

    /**
     * Null until a load or expand succeeds or setLoadedPlaylist stores a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written; the preference file name must match the one
     * putStatus uses. Stored text that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.PrideZo.dirchihaja.Audioplayer_1580669452_201f9f7666.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too, so this is true during either step.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status;

        status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    /**
     * True during a write or an expansion, since an expansion may end in a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status;

        status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast carrying the given filename. On success the status
     * becomes SAVED and a saved broadcast follows; an IOException falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING keeps onDestroy from cancelling the loader while this write runs.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            if(loader != null) {

                try {

                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                    return;

                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

        return;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it is ready before the first intent reaches onHandleIntent; every
        // broadcast depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1580669452_201f9f7666_PlaylistManager.this);

    }

    @Override
    public void onDestroy() {

        // Cancel any current operations
        if (_status != PlaylistStatus.SAVING) {
            // The loader is left alone during a save so a running write is not cancelled; the
            // builder below is cancelled in any status.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {

                    loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;

                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();

            }
        }

        super.onDestroy();
    }

    /**
     * Handles one request at a time on the worker thread; each branch sets a starting status first
     * so readStatus reflects the job while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {

            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                String filename;
                long maxAgeInMillisecs;
                Playlist loadPlaylist;

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra defaults to one day, 1000 × 60 × 60 × 24 = 86,400,000 ms.
                maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                // An empty or absent filename fails at once with ERROR_LOADING, without reading.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    loadPlaylist = loadPlaylist(filename, maxAgeInMillisecs);

                    // check if load has been cancelled
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        // A cancellation wins even over a playlist that did load, which is then
                        // not stored as the loaded playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (loadPlaylist != null) {

                            if(loadPlaylist!=null) {

                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver that calls
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = loadPlaylist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);

                            }

                        } else {

                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, _status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                // EXPANDING is set before the loaded-playlist check, so even the no-playlist error
                // passes through it.
                setStatus(PlaylistStatus.EXPANDING);

                if (loadedPlaylist != null) {

                    String existingPlaylistId;
                    int filesResourceId;
                    int titlesResourceId;
                    int descriptionsResourceId;
                    int trackTypesResourceId;
                    Resources resources = null;
                    String filename;
                    boolean saveAfterExpanding;
                    Playlist savePlaylist;

                    // Kept so the error broadcasts below can name the playlist whatever the
                    // builder produces.
                    existingPlaylistId = loadedPlaylist.id;
                    savePlaylist = null;

                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than empty; a null filename still
                    // passes here and then fails in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point stops the expansion before any
                    // resource is read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {

                        if (loadedPlaylist != null) {

                            resources = getResources();

                            if (resources != null) {

                                // The builder keeps the loaded playlist's id and name, takes its
                                // title, description, subtitle and details below, and then adds
                                // tracks from the four arrays.
                                expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

                                if (expander != null) {

                                    String[] files;
                                    String[] titles;
                                    String[] descriptions;
                                    String[] trackTypes;

                                    files = resources.getStringArray(filesResourceId);
                                    titles = resources.getStringArray(titlesResourceId);
                                    descriptions = resources.getStringArray(descriptionsResourceId);
                                    trackTypes = resources.getStringArray(trackTypesResourceId);

                                    expander.title = loadedPlaylist.title;
                                    expander.description = loadedPlaylist.description;
                                    expander.subtitle = loadedPlaylist.subtitle;
                                    expander.details = loadedPlaylist.details;
                                    savePlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                                }

                            }

                        }

                    }

                    // check if expand has been cancelled
                    if (expander != null && expander.isCancelled()) {

                        // A cancellation seen on the builder overrides any built playlist, which
                        // is then neither stored nor saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);

                    } else {

                        if (savePlaylist != null) {

                            // The audio service is told first, then the expanded playlist replaces
                            // the loaded one and its id is broadcast; only after that does the
                            // optional save run, moving the status to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(savePlaylist);

                            if(savePlaylist!=null) {

                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = savePlaylist;
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                localBroadcastManager.sendBroadcast(expandedIntent);

                            }

                            if (saveAfterExpanding) {

                                savePlaylist(savePlaylist, filename);

                            }

                        } else {

                            // A null result, including when getResources gave null, reports
                            // ERROR_EXPANDING with the original id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);

                        }

                    }
                } else {

                    // No playlist has been loaded to expand

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither filename nor id is known here, so the broadcast carries only the
                    // status.
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                String filename;

                // Saves whichever playlist was last loaded or expanded; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.

            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach a job that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {

            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistFile.CancelState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which repeats the cancel unless a save is running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {

        _status = newStatus;

        putStatus("STATUS", newStatus);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent statusIntent;

        statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(statusIntent);

    }

    /**
     * Filename and playlist id are added only when not null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent statusIntent;

        statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, _status.name());

        if (filename != null) statusIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null) statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        localBroadcastManager.sendBroadcast(statusIntent);

    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences("com.PrideZo.dirchihaja.Audioplayer_1580669452_201f9f7666.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor;

            editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();

            }

        }

    }

}

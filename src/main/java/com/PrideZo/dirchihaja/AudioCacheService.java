/*
 * Runs an Android service that keeps one active in-memory audio cache map, tied to a cache file
 * name, and drives helper services that download, load, save and update cache data. API calls such
 * as enqueueDownload, deleteCachedFile and setCurrentFile act on cacheMap and start
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater with intents. Those
 * helpers answer with local broadcasts, which four inner receivers turn into item status changes
 * and re-broadcast as AudioCache events. Maps are also kept in a static table keyed by file name;
 * startCacheSave registers the map there and passes only the name in its intent. A counter of
 * outstanding downloads keeps the service in the foreground, and when it falls to zero the cache
 * is saved if it changed and the notification is removed.
 */
package com.PrideZo.dirchihaja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item accessors check cacheMap for null, which onDestroy leaves behind. With no map they answer
 * false, an empty string or CacheItem.empty() instead of failing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles FileDownloader reports for one URI each. A report is applied to the active map when
     * it names the active cache file or when the active map already holds its URI. Otherwise
     * DOWNLOADING, PROGRESS, CANCELLED and ERROR are dropped. A DOWNLOADED report that names
     * another cache file is also forwarded to AudioCacheUpdater, so that file records the
     * download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check whether the broadcast is for the active cache file
            String file = intent.getStringExtra("com.PrideZo.dirchihaja.extra.AUDIO_CACHE_FILENAME");
            // A missing file name makes is_current false, so such a report can only pass the
            // hasItem check on its URI.
            boolean is_current = (file != null && file.equals(currentFilename));

            if ("com.PrideZo.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // file is being downloaded
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Drops a report for a URI that is neither from the active file nor in its
                    // map. For example, a download started under cache file A while B is active,
                    // for a URI B has never seen, leaves B untouched.
                    if (!is_current && !cacheMap.hasItem(uri))
                        return;

                    String dest_path = intent.getStringExtra("com.PrideZo.dirchihaja.extra.TO_PATH");

                    // Adding the URI to pendingUrls makes isPending true for it, which the
                    // completion handlers below use to decide whether to lower foregroundCount.
                    cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(uri);

                    // Re-sends the start as an AudioCache action so listeners of this service hear
                    // about it. The destination path is passed through as received, possibly null.
                    Intent downloading_intent = new Intent();
                    downloading_intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.DOWNLOADING");
                    downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading_intent.putExtra("com.PrideZo.dirchihaja.extra.FROM_URI", uri);
                    downloading_intent.putExtra("com.PrideZo.dirchihaja.extra.TO_PATH", dest_path);
                    localBroadcastManager.sendBroadcast(downloading_intent);
                }
            }
            if ("com.PrideZo.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // check file was downloaded
                boolean decrement_count = true;
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Only the active map is updated here. A report for another file with a URI
                    // unknown to the active map skips straight to the forwarding step below.
                    if (is_current || cacheMap.hasItem(uri)) {

                        String file_path = intent.getStringExtra("com.PrideZo.dirchihaja.extra.TO_PATH");

                        // The flag is set before the status, so anything triggered by the
                        // DOWNLOADED status change finds the item already flagged.
                        cacheMap.setItemFlag(uri, true);
                        cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                        //Check if there's any instructions on autoplay after download
                        boolean autoplay = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", false);
                        // A PendingIntent that was cancelled throws CanceledException, which is
                        // swallowed so the rest of the completion bookkeeping still runs.
                        if (autoplay) {
                            PendingIntent playInfo = intent.getParcelableExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT");
                            if (playInfo != null) {
                                try {
                                    playInfo.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Each queued download raises foregroundCount once through
                        // showForegroundNotification. A download from another cache file lowers
                        // the count only if this service queued it, which is what pendingUrls
                        // records. Without this check, completions this service never counted
                        // would drive the count down early.
                        if (!is_current && !isPending(uri)) {
                            decrement_count = false;
                        }

                        // pendingUrls is reset to null once empty, and isPending treats null as
                        // empty, so both states mean nothing is pending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        // broadcast the file was downloaded
                        broadcastDownloaded(uri, file_path);

                        // When the last counted download ends, the cache is written if it changed
                        // and stopForeground(true) also removes the notification. For example, two
                        // enqueued downloads give a count of 2: the first DOWNLOADED leaves 1, and
                        // the second reaches 0 and triggers the save. Clamping at zero keeps extra
                        // reports from driving the count negative.
                        if (decrement_count) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // pass along the downloaded file path
                    if (!is_current) {
                        // The other cache file's map is not active here, so AudioCacheUpdater is
                        // asked to record the URI and path in it. All three values must be
                        // non-empty, or nothing is forwarded.
                        String file_path = intent.getStringExtra("com.PrideZo.dirchihaja.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && uri != null
                                && !uri.isEmpty() && file_path != null
                                && !file_path.isEmpty()) {
                            // start AudioCacheUpdater to record the downloaded file in its cache
                            Intent update_intent = new Intent("com.PrideZo.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the broadcast extras carries AUTOPLAY and
                                // AUTOPLAY_INTENT on to AudioCacheUpdater along with the values
                                // set next.
                                update_intent.putExtras(intent.getExtras());
                            }

                            // overwrite extras copied from the broadcast
                            update_intent.putExtra("com.PrideZo.dirchihaja.extra.AUDIO_CACHE_FILENAME", file);
                            update_intent.putExtra("com.PrideZo.dirchihaja.extra.KEY", uri);
                            update_intent.putExtra("com.PrideZo.dirchihaja.extra.PATH", file_path);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android 8.0 and later and plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, update_intent);
                        }
                    }
                }
            }
            // Updates the download notification in place. Reusing the id given to startForeground
            // replaces that notification instead of adding another.
            if ("com.PrideZo.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // file is being downloaded
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (is_current || cacheMap.hasItem(uri)) {
                        long bytes_read = intent.getLongExtra("com.PrideZo.dirchihaja.extra.PROGRESS_BYTES", 0);
                        long bytes_total = intent.getLongExtra("com.PrideZo.dirchihaja.extra.TOTAL_BYTES", 0);

                        String file_path = intent.getStringExtra("com.PrideZo.dirchihaja.extra.TO_PATH");
                        String file_name = "";

                        if (file_path != null) {
                            // Takes the text after the last '/' or, if there is none, after the
                            // last '\'. For example "/data/cache/a.mp3" gives "a.mp3", and a path
                            // with neither separator is shown whole.
                            int pos = file_path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = file_path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                file_name = file_path.substring(pos + 1);
                            } else {
                                file_name = file_path;
                            }
                        }
                        // getNotificationBuilder returns one shared builder, so the text and
                        // progress set here stay on it. enqueueDownload later resets only the
                        // text. The long byte counts are narrowed to int for setProgress.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(file_name)
                                .setProgress((int) bytes_total, (int) bytes_read, false);
                        Notification notification = builder.build();

                        // Issue the notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Cancellation follows the DOWNLOADED bookkeeping without touching the flag. The
            // status changes, the URI leaves pendingUrls, and foregroundCount drops only for the
            // active file or a URI this service has pending.
            if ("com.PrideZo.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // file download was cancelled
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!is_current && !cacheMap.hasItem(uri))
                        return;

                    cacheMap.setItemStatus(uri, CacheItem.Status.CANCELLED);
                    // This must be computed before the removal below, because isPending would
                    // already be false afterwards.
                    boolean decrement_count = is_current || isPending(uri);

                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    if (decrement_count) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.PrideZo.dirchihaja.FileDownloader.broadcast.ERROR".equals(action)) {
                // file download error
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!is_current && !cacheMap.hasItem(uri))
                        return;

                    cacheMap.setItemStatus(uri, CacheItem.Status.ERROR);

                    // broadcast the error message
                    String extra_message = intent.getStringExtra("com.PrideZo.dirchihaja.extra.ERROR_MESSAGE");
                    // Listeners of the AudioCache ERROR action get the downloader's message in the
                    // FILE extra. If the downloader sent none, broadcastError sends an empty FILE.
                    if (extra_message != null && extra_message.length() > 0) {
                        Intent error_intent = new Intent();
                        error_intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.ERROR");
                        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        error_intent.putExtra("com.PrideZo.dirchihaja.extra.FILE", extra_message);
                        localBroadcastManager.sendBroadcast(error_intent);
                    } else {
                        broadcastError();
                    }

                    // As with cancellation, pending status is read before the URI is removed from
                    // the set.
                    boolean decrement_count = is_current || isPending(uri);

                    if (decrement_count) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on reports for the file in savingFilename, which startCacheSave sets. Whatever the
     * outcome, it clears savingFilename and starts a load waiting in pendingFilename, if there is
     * one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // file cache was saved
                String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
                if (file_name != null && file_name.equals(savingFilename)) {
                    // Recording the save time makes hasChangedSinceSave false until the next
                    // status change or load moves lastChangeTime past it.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saved_intent = new Intent();
                    saved_intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.SAVED");
                    saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    saved_intent.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file_name);
                    localBroadcastManager.sendBroadcast(saved_intent);

                    // While savingFilename holds this name, startCacheSave skips further saves of
                    // the same file; clearing it accepts them again.
                    savingFilename = "";

                    // check for additional cache that needs to be loaded
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // startLoading clears pendingFilename itself when the names match. The
                        // assignment after it also clears the name when startLoading declined
                        // because that file was already loading.
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // file cache save was cancelled
                String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
                if (file_name != null && file_name.equals(savingFilename)) {
                    broadcastCancelled(file_name);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // file cache save failed
                String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
                if (file_name != null && file_name.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A plain load, started by startLoading,
     * refreshes the active file. A merge-and-delete load, started by requestLoad, reads another
     * file: the active map's entries are merged into its map, that map becomes the active one
     * under the active name, and the other file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // file cache was loaded
                String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.MERGE_AND_DELETE", false);
                if (file_name != null && file_name.length() > 0) {
                    if (merge_and_delete) {
                        // A merge request naming the active file is ignored. Going on would delete
                        // the active cache file and drop its map from the static table.
                        if (file_name == null || file_name.length() <= 0 || file_name.equals(currentFilename)) {
                            return;
                        }
                        // If the static table has no map under that name, the merge is skipped
                        // entirely, with no deletion and no LOADED broadcast.
                        AudioCacheMap file_map = getCacheMap(file_name);
                        if (file_map != null) {
                            if (file_map != null) {
                                // Listeners are pointed at this service so deletions and status
                                // changes in the adopted map are broadcast and counted as changes.
                                file_map.deleteListener = mapListener;
                                file_map.statusListener = itemStatusListener;

                                if (file_map != cacheMap && cacheMap != null) {
                                    // Entries of the outgoing active map are merged into the
                                    // loaded one, which then replaces it. When both are the same
                                    // object, nothing needs merging.
                                    file_map.mergeFrom(cacheMap);
                                }
                                cacheMap = file_map;
                                // re-save merged version
                                putCacheMap(currentFilename, cacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. FileDeleter removes the file and its result is ignored.
                            File cache_file = getFileStreamPath(file_name);
                            final String path = cache_file.getAbsolutePath();
                            if (cache_file.exists()) {
                                FileDeleter deleter;
                                deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // the result is not used
                                    }
                                });
                                deleter.execute(path);
                            }
                            // Marking the file as not found makes requestLoad skip it from now on.
                            // Removing its table entry leaves the merged map under the active name
                            // only, and the new lastChangeTime makes the next saveCacheIfChanged
                            // write the merged data.
                            markNotFound(AudioCacheService.this, file_name);
                            AudioCacheService.putCacheMap(file_name, null);
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file_name);
                        }
                        return;
                    }

                    // A load result is applied only if its file is still the active one, so a late
                    // result for a file that has since been switched away from is dropped; only its
                    // loading name is cleared. Passing true merges any entries gathered in memory
                    // while the load was running.
                    if (file_name.equals(currentFilename)) {
                        openCache(file_name, true);

                        // check if additional updates/downloads are pending
                        if (file_name.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Bumping lastChangeTime marks the map as changed, so the next
                        // saveCacheIfChanged writes it back, including any entries merged from
                        // memory.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file_name);

                        loadingFilename = "";
                    } else if (file_name.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            // Only the load recorded in loadingFilename is acknowledged. Clearing the name lets
            // startLoading request that file again.
            if ("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // file cache load was cancelled
                String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
                if (file_name != null && file_name.equals(loadingFilename)) {
                    broadcastCancelled(file_name);
                    loadingFilename = "";
                }
            }
            if ("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is remembered in preferences so requestLoad
                // will not try it again, and no AudioCache broadcast is sent. For a normal load it
                // is reported as an error.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, file_name);
                } else {
                    if (file_name != null && file_name.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // file cache load/delete failed
                String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped without marking the file, so a later
                // requestLoad may try that file again.
                if (!merge_and_delete && file_name != null && file_name.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the outcome of AudioCacheUpdater runs started by FileDownloaderReceiver for
     * downloads that name other cache files. SAVED always re-broadcasts DOWNLOADED. Each outcome
     * lowers foregroundCount only if the URI is still in pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // file cache was saved
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String file_path = intent.getStringExtra("com.PrideZo.dirchihaja.extra.PATH");

                    //Check if there's any instructions on autoplay after download
                    boolean autoplay = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", false);
                    // When the SAVED report carries AUTOPLAY true with a PendingIntent, playback
                    // is triggered here. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent playInfo = intent.getParcelableExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT");
                        if (playInfo != null) {
                            try {
                                playInfo.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Say a URI was queued under file A while B is active. If B's map lacks the
                    // URI, it stays pending after DOWNLOADED and the count drops here. If B's map
                    // holds it, the downloader handler already removed and counted it, so this
                    // only re-broadcasts.
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(uri, file_path);

                        // we're done with Foreground threads, once this finishes
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, file_path);
                    }
                }
            }
            if ("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // file cache save was cancelled
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    // we're done with Foreground threads, once this finishes
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // file cache save failed
                String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    // we're done with all Foreground threads, once this finishes
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each receiver is non-null only while registered with localBroadcastManager. onCreate
     * registers each one once, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheSaverReceiver mSaverReceiver;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;

    /**
     * Optional listener that itemStatusListener calls after broadcasting each status change; null
     * means none.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Number of downloads counted since the service last left the foreground.
     * showForegroundNotification adds one for each enqueue, and the completion handlers subtract
     * one, clamped at zero.
     */
    private int foregroundCount;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs queued or reported downloading through this service that have not finished. Null stands
     * for an empty set, and addPendingUrl creates it lazily.
     */
    private Set<String> pendingUrls;
    /**
     * Static table from cache file name to map, created on first put. Because ConcurrentHashMap
     * rejects null values, putCacheMap turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose load is in progress, or empty. It is matched against loader reports
     * and used to skip duplicate load requests.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is in progress, or empty. It is matched against saver reports
     * and used to skip duplicate save requests.
     */
    private String savingFilename;
    /**
     * Compared with lastChangeTime by hasChangedSinceSave; set when the saver confirms a save.
     */
    private long lastSaveTime;
    /**
     * Moved forward by every item status change, applied load and merge, so it marks unsaved data.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file backing cacheMap; empty until openCache runs.
     */
    private String currentFilename = "";
    /**
     * File name whose load waits for a running save to finish. It is cleared once startLoading
     * runs for it.
     */
    private String pendingFilename = "";

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each enqueue calls startForeground with the same id, so repeated calls update one
     * notification while the count records how many downloads are outstanding.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry instead of storing it, and a null or empty file name is
     * ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a table not yet created, or for a name with no map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Stores true under "notfound_" plus the file name in the private preferences file that
     * requestLoad reads. apply() writes the change in the background.
     */
    private static void markNotFound(Context ctx, String file_name) {
        if (file_name != null && file_name.length() > 0) {
            SharedPreferences app_prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (app_prefs != null) {
                SharedPreferences.Editor editor = app_prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + file_name;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name, then starts AudioCacheSaver with only that name.
     * savingFilename is recorded so a second request for the same file is ignored until the saver
     * reports back. An empty name or a null map does nothing.
     */
    private void startCacheSave(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0 && map != null) {
            if (file.equals(savingFilename)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, map);
            intent.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file);

            savingFilename = file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the named file's map active. If the table has no map for it, a fresh one is registered
     * and a load is started so it fills in on LOADED. If a map exists, it is adopted, and with
     * add_extras true the outgoing map's entries are merged into it first. currentFilename is
     * switched in both cases.
     */
    private void openCache(String file, boolean add_extras) {
        AudioCacheMap file_map = getCacheMap(file);
        if (file_map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = itemStatusListener;
            putCacheMap(file, cacheMap);

            startLoading(file);
        } else {
            if (file_map != null) {
                file_map.deleteListener = mapListener;
                file_map.statusListener = itemStatusListener;

                if (add_extras && cacheMap != null && file_map != cacheMap) {
                    file_map.mergeFrom(cacheMap);
                }
                cacheMap = file_map;
            }
        }
        currentFilename = file;
    }

    /**
     * Called when the download count reaches zero and from onDestroy, so unsaved changes are
     * written once downloads settle.
     */
    private void saveCacheIfChanged() {
        // save cache now, if it has changed since last save
        if (hasChangedSinceSave()) {
            startCacheSave(currentFilename, cacheMap);
        }
    }

    /**
     * lastChangeTime and lastSaveTime both start at 0, so this is false until the first change.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Builds the builder once and then reuses it. The channel id "audio_cache" matches the channel
     * that onCreate creates on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under any given name. onStartCommand passes the requested name, which
     * need not be the active one.
     */
    private void saveCache(String file) {
        startCacheSave(file, cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a URI reported twice is still held once.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Starts AudioCacheLoader for the named file unless it is already loading. loadingFilename is
     * set first, so repeated calls are skipped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * report clears it.
     */
    final void startLoading(String file_name) {
        if (file_name != null && file_name.length() > 0) {
            if (file_name.equals(loadingFilename)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file_name);

            loadingFilename = file_name;
            startService(intent);

            if (file_name.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    @Override
    public final void setItemInt(String key, int height) {
        if (cacheMap != null) {
            cacheMap.setItemInt(key, height);
        }
    }

    @Override
    public final void setItemIntStatus(String key, int height, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemIntStatus(key, height, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, flag);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present (without
     * overwrite), or newly queued. Returns false for a null map, an empty URI or no connection.
     * Queuing counts a foreground download, marks the item QUEUED, assigns its target path and
     * starts FileDownloader.
     */
    @Override
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent onDownload) {
        if (isPending(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file has vanished from disk falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String originalFile = cacheMap.getFilePath(uri);
                if ((new File(originalFile)).exists()) {
                    cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, originalFile);
                    return true;
                }
            }
            if (ConnectivityUtil.isConnected()) {
                String save_path;

                // Entering the foreground before FileDownloader starts keeps the service in the
                // foreground while downloads are outstanding. Each call adds one to
                // foregroundCount, and one completion report later takes it away.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                cacheMap.setItemStatus(uri, CacheItem.Status.QUEUED);

                // The mkdirs result is ignored; a directory that already exists is fine.
                File cache_dir = new File(cacheMap.getCacheDirectory());
                cache_dir.mkdirs();

                // The path is stored on the item before the downloader starts, and the intent
                // reads it back from the map.
                save_path = cacheMap.createFilePath(uri);
                cacheMap.setFilePath(uri, save_path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.PrideZo.dirchihaja.extra.FROM_URI", uri);
                intent.putExtra("com.PrideZo.dirchihaja.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("com.PrideZo.dirchihaja.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", autoplay);
                // The active file name goes with the download so FileDownloaderReceiver can tell,
                // through is_current, whether a report still belongs to the active map.
                intent.putExtra("com.PrideZo.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.PrideZo.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
                if (onDownload != null) {
                    intent.putExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT", onDownload);
                }
                intent.putExtra("com.PrideZo.dirchihaja.extra.OVERWRITE", false);
                ArrayList<String> unacceptable_types = new ArrayList<>();
                unacceptable_types.add("text/html");
                intent.putStringArrayListExtra("com.PrideZo.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_types);
                startService(intent);

                // Once the URI is pending, the isPending check at the top turns later requests for
                // it into no-ops that return true.
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        String cacheDir = "";
        if (cacheMap != null) {
            cacheDir = cacheMap.getCacheDirectory();
        }
        return cacheDir;
    }

    /**
     * A plain download: no overwrite, no autoplay and no callback.
     */
    @Override
    public final boolean downloadFile(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FROM_URI", uri);
        intent.putExtra("com.PrideZo.dirchihaja.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FROM_URI", uri);
        intent.putExtra("com.PrideZo.dirchihaja.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for downloads into the active map and, through AudioCacheUpdaterReceiver, for downloads
     * recorded in other cache files.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FROM_URI", uri);
        intent.putExtra("com.PrideZo.dirchihaja.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action as broadcastError, but puts the item key in FILE and the text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file_name) {
        Intent intent = new Intent();
        intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file_name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file_name) {
        Intent intent = new Intent();
        intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file_name);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. Status and counters are not changed
     * here; FileDownloaderReceiver changes them when a CANCELLED report arrives.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(uri);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    // request cancellation of the download
                    Intent intent = new Intent("com.PrideZo.dirchihaja.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.PrideZo.dirchihaja.extra.FROM_URI", uri);
                    intent.putExtra("com.PrideZo.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.PrideZo.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when a connection exists and the URI is cached, before FileDeleter reports
     * back. The outcome arrives later as DELETED or an ERROR message. If the file is already gone,
     * the flag is cleared and the status reset to READY without a broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                if (ConnectivityUtil.isConnected()) {

                    if (cacheMap.isCached(uri)) {
                        final String path = cacheMap.getFilePath(uri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleter deleter;
                                deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success) {
                                            // invalidate flag so file won't be used (until re-downloaded)
                                            cacheMap.setItemFlag(uri, false);

                                            cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                                            broadcastDeleted(uri, path);
                                            return;
                                        }
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                });
                                deleter.execute(path);
                            } else {
                                // invalidate flag so file won't be used (until re-downloaded)
                                cacheMap.setItemFlag(uri, false);

                                cacheMap.setItemStatus(uri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With no active map, returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * A null set or a null key both give false.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging, which AudioCacheLoaderReceiver
     * then adopts and deletes. Files marked not found, and the active file, are skipped. For
     * example, after "old" is merged, notfound_old is true, so requestLoad("old") does nothing.
     */
    @Override
    public final void requestLoad(String file) {
        if (file.length() > 0) {
            boolean had_error = false;
            if (file.length() > 0) {
                SharedPreferences app_prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (app_prefs != null) {
                    String key = "notfound_" + file;
                    had_error = app_prefs.getBoolean(key, false);
                }
            }

            // skip the file if it is the active one
            // or if it was not found before
            if (!had_error && !file.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file);
                intent.putExtra("com.PrideZo.dirchihaja.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Switching files stores the outgoing map in the table, saves it under the old name, and opens
     * the new file without merging. When no file was active yet, entries gathered so far are
     * merged into the new file's map. Repeating the active name does nothing.
     */
    @Override
    public final void setCurrentFile(String file_name) {
        if (file_name.length() > 0) {
            if (cacheMap != null && file_name.equals(currentFilename)) {
                return;
            }

            if (cacheMap != null) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    // save cache to prev file
                    putCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);

                    // load cache from current file
                    openCache(file_name, false);
                } else {
                    openCache(file_name, true);
                }
            } else {
                openCache(file_name, false);
            }
        }
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getFileName(String path) {
        if (cacheMap != null) {
            return cacheMap.getFileName(path);
        }
        return "";
    }

    /**
     * Reports deletions made by the map itself: success as DELETED, failure as an ERROR whose
     * message names the path.
     */
    private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in order, so mapListener, declared above, is already set when this
     * map is built. onCreate attaches the status listener later.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Each item status change counts as unsaved data, is broadcast as STATUS_CHANGE with the
     * status name and key, and is passed to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.PrideZo.dirchihaja.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.PrideZo.dirchihaja.extra.STATUS", status.name());
            intent.putExtra("com.PrideZo.dirchihaja.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Hands bound clients a LocalBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up broadcast and notification access and, on Android 8.0 and later, creates the quiet
     * "audio_cache" channel that the builder uses. It then makes sure an active map with this
     * service's status listener exists and registers the four receivers once each.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map, or the AudioCacheMap.EMPTY instance, with a fresh map before
        // attaching the listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = itemStatusListener;

        // register for messages from FileDownloader
        if (mDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrideZo.dirchihaja.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.PrideZo.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.PrideZo.dirchihaja.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.PrideZo.dirchihaja.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.PrideZo.dirchihaja.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(mDownloaderReceiver, intentFilter);
            }
        }
        if (mSaverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver = new AudioCacheSaverReceiver();
            if (mSaverReceiver != null) {
                localBroadcastManager.registerReceiver(mSaverReceiver, intentFilter);
                // Starting with empty names means no save or load is treated as in progress.
                savingFilename = "";
            }
        }
        if (mLoaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null) {
                localBroadcastManager.registerReceiver(mLoaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (mUpdaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (mUpdaterReceiver != null) {
                localBroadcastManager.registerReceiver(mUpdaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance will not handle the
     * saver's report. Any save started here first puts the map in the static table. Listeners are
     * then detached, and cacheMap becomes null, which the API methods treat as no active cache.
     */
    @Override
    public void onDestroy() {
        // unregister all receivers
        if (mDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }
        if (mSaverReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            savingFilename = "";
        }
        if (mLoaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            loadingFilename = "";
        }
        if (mUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service on its
     * own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.PrideZo.dirchihaja.AudioCache.action.START")) {

            return START_NOT_STICKY;
        }
        if (action.equals("com.PrideZo.dirchihaja.AudioCache.action.SAVE_CACHE")) {
            String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
            // An empty FILENAME falls back to the active file name. If both are empty,
            // startCacheSave rejects the empty name and nothing is saved.
            if ((file_name == null || file_name.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                file_name = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when nothing has changed since the
            // last confirmed save.
            boolean only_if_changed = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || hasChangedSinceSave()) {
                saveCache(file_name);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.PrideZo.dirchihaja.AudioCache.action.LOAD_CACHE")) {
            String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
            if ((file_name == null || file_name.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                file_name = currentFilename;
            }
            // Loading here does not switch the active file. The LOADED handler applies the result
            // only when the name equals currentFilename.
            startLoading(file_name);
            return START_NOT_STICKY;
        }
        if (action.equals("com.PrideZo.dirchihaja.AudioCache.action.SET_ITEM")) {

            return START_NOT_STICKY;
        }
        if (action.equals("com.PrideZo.dirchihaja.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", false);
            PendingIntent onDownload = intent.getParcelableExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded, so a refused download produces no broadcast from
            // this path.
            enqueueDownload(uri, overwrite, autoplay, onDownload);
            return START_NOT_STICKY;
        }
        if (action.equals("com.PrideZo.dirchihaja.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
            deleteCachedFile(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}

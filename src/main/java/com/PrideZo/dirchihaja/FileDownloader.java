/*
 * Downloads one URI per request into a file path on the IntentService worker thread and reports
 * each stage as a local broadcast: DOWNLOADING, a PROGRESS per chunk, then DOWNLOADED, CANCELLED
 * or ERROR. A CANCEL action is recorded in onStartCommand on the main thread, so it takes effect
 * while earlier download intents still wait in the queue or are running. Each download carries a
 * TIMESTAMP, and a cancel recorded at or after it stops that download before it connects or
 * between chunks. Each broadcast copies the request's URI, path and cache filename so receivers
 * can tell downloads apart.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Time of the latest cancel request per URI, set from onStartCommand on the main thread and
     * read on the worker thread. A download queued at or before that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without a TIMESTAMP uses the current time, so it stops every download of that
        // exact URI queued up to now; a later cancel for the same URI replaces the earlier time.
        if (intent != null && "com.PrideZo.dirchihaja.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("com.PrideZo.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // super queues each intent, cancels included, for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel is handled in onStartCommand, so only a download (no action) is handled here
        if (intent == null || intent.getAction() != null) {
            return;
        }
        final String uri = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI");
        final String path = intent.getStringExtra("com.PrideZo.dirchihaja.extra.TO_PATH");
        // A download without a TIMESTAMP gets 0, so any cancel recorded for its URI with a time of
        // 0 or later cancels it.
        final long timestamp = intent.getLongExtra("com.PrideZo.dirchihaja.extra.TIMESTAMP", 0);

        // Checked before connecting, so a download cancelled while it waits in the queue sends
        // only CANCELLED, without DOWNLOADING.
        if (isCancelled(uri, timestamp)) {
            broadcast("com.PrideZo.dirchihaja.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        broadcast("com.PrideZo.dirchihaja.FileDownloader.broadcast.DOWNLOADING", intent);

        HttpURLConnection connection = null;
        File file = new File(path);
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.PrideZo.dirchihaja.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200, redirects and 206 included, ends as an ERROR such as "HTTP 404
            // <uri>"; the target file is opened only after these checks.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + uri);
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html"
            String type = connection.getContentType();
            // Only the lowercased part before ";" is compared, so "Audio/MPEG" is matched as
            // "audio/mpeg" and list entries must be lowercase to match.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.PrideZo.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                broadcastError(intent, type + " refused: " + uri);
                return;
            }

            // getContentLength returns -1 when the length is unknown, and PROGRESS then carries -1
            // as TOTAL_BYTES.
            long bytes_total = connection.getContentLength();
            long bytes_read = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so the chunk read when a cancel arrives is
                    // dropped and the file is deleted after the streams close.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes_read += count;

                    // One broadcast per read of at most 8192 bytes; a 20000-byte body read in full
                    // buffers reports 8192, 16384 and then 20000.
                    Intent progress = createBroadcast("com.PrideZo.dirchihaja.FileDownloader.broadcast.PROGRESS", intent);
                    progress.putExtra("com.PrideZo.dirchihaja.extra.PROGRESS_BYTES", bytes_read);
                    progress.putExtra("com.PrideZo.dirchihaja.extra.TOTAL_BYTES", bytes_total);
                    localBroadcastManager.sendBroadcast(progress);
                }
            } catch (IOException e) {
                // remove the partial file
                file.delete();
                // Rethrown after the streams close, so the outer catch sends it as an ERROR.
                throw e;
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // Deleted before CANCELLED goes out, so a receiver finds no partial file at
                // TO_PATH.
                file.delete();
                broadcast("com.PrideZo.dirchihaja.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }

            Intent downloaded = createBroadcast("com.PrideZo.dirchihaja.FileDownloader.broadcast.DOWNLOADED", intent);
            // AUTOPLAY and, when given, AUTOPLAY_INTENT are only passed on in DOWNLOADED; this
            // service never sends the PendingIntent itself.
            downloaded.putExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", false));
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT");
            if (autoplay_intent != null) {
                downloaded.putExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT", autoplay_intent);
            }
            localBroadcastManager.sendBroadcast(downloaded);
        } catch (IOException e) {
            // Any I/O failure, from connecting to writing, ends as a single ERROR whose message is
            // the exception's toString.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A download stamped 1000 is stopped by a cancel stamped 1000 or 1500 but not by one stamped
     * 900; entries are never removed, so a retry of the same URI needs a newer timestamp.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancel_time = cancelTimes.get(uri);
        return (cancel_time != null && cancel_time >= timestamp);
    }

    /**
     * Every broadcast carries the download's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private Intent createBroadcast(String action, Intent download) {
        Intent intent = new Intent(action);
        // A receiving filter must include CATEGORY_DEFAULT, since every category of an intent has
        // to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PrideZo.dirchihaja.extra.FROM_URI", download.getStringExtra("com.PrideZo.dirchihaja.extra.FROM_URI"));
        intent.putExtra("com.PrideZo.dirchihaja.extra.TO_PATH", download.getStringExtra("com.PrideZo.dirchihaja.extra.TO_PATH"));
        intent.putExtra("com.PrideZo.dirchihaja.extra.AUDIO_CACHE_FILENAME", download.getStringExtra("com.PrideZo.dirchihaja.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String action, Intent download) {
        localBroadcastManager.sendBroadcast(createBroadcast(action, download));
    }

    private void broadcastError(Intent download, String message) {
        Intent intent = createBroadcast("com.PrideZo.dirchihaja.FileDownloader.broadcast.ERROR", download);
        intent.putExtra("com.PrideZo.dirchihaja.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}

/*
 * Marks one key as downloaded in a persisted cache map, then broadcasts the result locally. It
 * uses the map registered in memory under the AUDIO_CACHE_FILENAME extra, or otherwise reads the
 * map from that file. It sets the key's path, flag and DOWNLOADED status, and writes the whole map
 * back to the file. Success sends SAVED with the key, path, autoplay flag and any autoplay
 * PendingIntent. Any read or write failure sends ERROR with the key.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this with startForegroundService; the notification shares its
        // id and channel
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!"com.PrideZo.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // The extra here is named AUDIO_CACHE_FILENAME, not FILENAME as in the loader and saver.
        String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.PrideZo.dirchihaja.extra.KEY");
        String path = intent.getStringExtra("com.PrideZo.dirchihaja.extra.PATH");
        LocalBroadcastManager broadcast_manager = LocalBroadcastManager.getInstance(this);

        try {
            // the map in memory, else the one saved in the file
            AudioCacheMap map = AudioCacheService.getCacheMap(file_name);
            // A map read here is not registered with AudioCacheService. A missing file throws
            // FileNotFoundException, which leads to the ERROR broadcast.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                InputStream in = openFileInput(file_name);
                try {
                    map.read(in);
                } finally {
                    in.close();
                }
            }
            // Path and flag must both be set for isCached to report the key as cached. The status
            // call notifies the map's StatusListener, which is null for a map freshly read here.
            map.setFilePath(key, path);
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);

            // The map is written back even when it came from memory, so the file always matches
            // the update.
            OutputStream out = openFileOutput(file_name, MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            Intent error = new Intent("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.PrideZo.dirchihaja.extra.KEY", key);
            broadcast_manager.sendBroadcast(error);
            return;
        }

        Intent saved = new Intent("com.PrideZo.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.PrideZo.dirchihaja.extra.KEY", key);
        saved.putExtra("com.PrideZo.dirchihaja.extra.PATH", path);
        // A missing AUTOPLAY extra is forwarded as false.
        saved.putExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY", false));
        PendingIntent autoplay_intent = intent.getParcelableExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT");
        // The autoplay PendingIntent is forwarded only when the caller supplied one.
        if (autoplay_intent != null) {
            saved.putExtra("com.PrideZo.dirchihaja.extra.AUTOPLAY_INTENT", autoplay_intent);
        }
        broadcast_manager.sendBroadcast(saved);
    }
}

/*
 * Writes the in-memory cache map registered under a file name back to the app-private file of that
 * name, running as a foreground IntentService. Afterwards it sends a local SAVED or ERROR
 * broadcast that carries the file name.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
        // ERROR is the default. A name with no registered map, or an IOException while writing,
        // leaves it unchanged.
        String action = "com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.ERROR";

        // This uses the same name AudioCacheLoader registers the map under, so the saver writes
        // back to the file the map was loaded from.
        AudioCacheMap map = AudioCacheService.getCacheMap(file_name);
        if (map != null) {
            try {
                // MODE_PRIVATE replaces the file's earlier contents with the full snapshot.
                OutputStream out = openFileOutput(file_name, MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                action = "com.PrideZo.dirchihaja.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignored) {
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file_name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

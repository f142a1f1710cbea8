/*
 * Loads a saved cache map on an IntentService worker thread, one intent at a time. The file named
 * by the FILENAME extra is read from app-private storage into a fresh AudioCacheMap, and the map
 * is handed to AudioCacheService.putCacheMap under that same name. The outcome then goes out as a
 * local broadcast (LOADED, FILE_NOT_FOUND or ERROR), carrying the file name and the merge flag
 * unchanged.
 */
package com.PrideZo.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file_name = intent.getStringExtra("com.PrideZo.dirchihaja.extra.FILENAME");
        boolean merge_and_delete = intent.getBooleanExtra("com.PrideZo.dirchihaja.extra.MERGE_AND_DELETE", false);
        String action;

        try {
            InputStream in = openFileInput(file_name);
            try {
                // The map has no delete listener. If the saved map holds more items than the
                // default size, reading it evicts the oldest ones and deletes their files without
                // any notice.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.read(in);
                // The map is registered only after the whole read succeeds, so a failed read
                // registers nothing.
                AudioCacheService.putCacheMap(file_name, map);
            } finally {
                in.close();
            }
            action = "com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException e) {
            action = "com.PrideZo.dirchihaja.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.PrideZo.dirchihaja.extra.FILENAME", file_name);
        // The loader never merges anything itself. It only passes the flag on to whoever receives
        // the broadcast.
        result.putExtra("com.PrideZo.dirchihaja.extra.MERGE_AND_DELETE", merge_and_delete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

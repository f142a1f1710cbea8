/*
 * Declares what an audio cache offers its callers: setting an item's number, flag and status by
 * key, queuing, running and cancelling downloads by URI, deleting cached files, and looking up
 * items, paths and file names. A StatusListener is the hook that hears of status changes.
 */
package com.PrideZo.dirchihaja;

import android.app.PendingIntent;

public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * AudioCacheMap's method of the same name stores this number in CacheItem.value.
     */
    void setItemInt(String key, int height);

    void setItemIntStatus(String key, int height, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent onDownload);

    String getCacheDirectory();

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void requestLoad(String file);

    void setCurrentFile(String file_name);

    String getFilePath(String key);

    String getFileName(String path);
}

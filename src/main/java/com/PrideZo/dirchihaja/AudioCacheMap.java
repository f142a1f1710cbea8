/*
 * Keeps a bounded, least-recently-used table from URI to CacheItem, together with the audio files
 * those items point to. Evicting an item deletes its file and reports the deletion to the
 * CacheMapListener. Status changes made through setItemStatus and setItemIntStatus go to the
 * StatusListener. The other setters create items on demand through obtainItem. New file paths are
 * chosen under the app's external music directory, and the table is saved and restored as one
 * serialized snapshot by the loader, saver and updater services.
 */
package com.PrideZo.dirchihaja;

import android.net.Uri;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;

public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map of size 1 with no listener. An eviction in it would still delete the evicted item's
     * file.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    /**
     * Only setItemStatus and setItemIntStatus notify this listener. The value, flag and path
     * setters change items silently.
     */
    public AudioCacheApi.StatusListener statusListener;
    public CacheMapListener deleteListener;

    /**
     * Keyed by URI. LruCache evicts the least recently used item once maxSize is passed.
     */
    private final LruCache<String, CacheItem> items;

    public AudioCacheMap(int maxSize, CacheMapListener listener) {
        deleteListener = listener;
        items = new LruCache<String, CacheItem>(maxSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, CacheItem oldValue, CacheItem newValue) {
                // an item replaced by put keeps its file, only an evicted one loses it
                File file = new File(oldValue.path);
                // Items replaced by put arrive with evicted false and keep their files.
                if (evicted && file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, oldValue.path, success);
                    }
                }
            }
        };
    }

    /**
     * Both the lookup and the insert count as use. Creating a new item when the map is full evicts
     * the least recently used one and deletes its file.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void putAll(Map<String, CacheItem> map) {
        for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        notifyStatus(key, status);
    }

    public void setItemIntStatus(String key, int value, CacheItem.Status status) {
        CacheItem item = obtainItem(key);
        item.value = value;
        item.status = status;
        notifyStatus(key, status);
    }

    public void setItemInt(String key, int value) {
        obtainItem(key).value = value;
    }

    public void setItemFlag(String key, boolean flag) {
        obtainItem(key).flag = flag;
    }

    public void setFilePath(String key, String path) {
        obtainItem(key).path = path;
    }

    public boolean hasItem(String key) {
        return (items.get(key) != null);
    }

    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An item counts as cached only when its flag is set and its path is non-empty. A missing
        // key gives false.
        return (item != null && item.flag && item.path.length() > 0);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item;
        }
        // The empty item returned here is not stored, so a lookup of an absent key never grows the
        // map.
        return CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * Items of other replace those of this map under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot runs from least to most recently used, so the other map's recency order
        // carries over. Adding its items may evict items of this map and delete their files.
        putAll(other.items.snapshot());
    }

    public String getCacheDirectory() {
        // This relies on ConnectivityUtil.appContext having been set when the call is made.
        return ConnectivityUtil.appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The file is named after the URI's last segment; a name taken by another item or by an
     * existing file gets a number before its extension, e.g. "song-1.mp3".
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading-dot name whole as the base. For example, "song.mp3"
        // gives base "song" and extension ".mp3", while ".mp3" gives base ".mp3" and no extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        File dir = new File(getCacheDirectory());
        File file = new File(dir, name);
        // If "song.mp3" is taken, "song-1.mp3" is tried, then "song-2.mp3", and so on until
        // isTaken says no.
        for (int n = 1; isTaken(uri, file); n++) {
            file = new File(dir, base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Each candidate scans every item, so one call costs the number of items times the number of
     * names tried.
     */
    private boolean isTaken(String uri, File file) {
        String path = file.getAbsolutePath();
        for (Map.Entry<String, CacheItem> entry : items.snapshot().entrySet()) {
            if (path.equals(entry.getValue().path)) {
                // the URI's own earlier file is reused
                return !entry.getKey().equals(uri);
            }
        }
        // A file already on disk that no item points to also counts as taken, so it is never
        // overwritten.
        return file.exists();
    }

    public String getFileName(String path) {
        // A path without a separator gives lastIndexOf -1, so the whole path is returned.
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /**
     * The snapshot runs from the least to the most recently used item, so read keeps the order.
     */
    void write(OutputStream out) throws IOException {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        // Only the URI-to-item map is written. Listeners and maxSize are not part of the saved
        // data.
        stream.writeObject(items.snapshot());
        stream.flush();
    }

    @SuppressWarnings("unchecked")
    void read(InputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream stream = new ObjectInputStream(in);
        // Items are put in saved order, oldest first. If the saved table is larger than this map's
        // maxSize, the first ones read are evicted and their files deleted.
        putAll((Map<String, CacheItem>) stream.readObject());
    }
}

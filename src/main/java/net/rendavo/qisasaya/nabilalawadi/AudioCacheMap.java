/*
 * Keeps one CacheItem per audio URL, holding its status, keep flag, file alias, temp path and seek
 * position, all guarded by the map's own lock. Getters and setters that need an entry create it
 * through obtain, which names the file and may evict the least recently used entries not marked
 * keep, deleting their files. Status changes are reported to statusListener and deletions to
 * deleteCallback. Maps can be merged, and copied out for saving.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache map: URL → CacheItem, kept in least-recently-used order. Items beyond the maximum size
 * that are not kept are evicted, and their files deleted.
 */
public class AudioCacheMap {

    /**
     * Called once per evicted entry whose file existed, with the URL, the file path and whether
     * File.delete succeeded.
     */
    interface DeleteCallback {
        void onDelete(String fromUrl, String filePath, boolean success);
    }

    /**
     * A shared map with size zero. Any entry that obtain creates in it is evicted at once, so a
     * setter on it changes an item the map no longer holds.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once per change in setStatus; when null, no one is told.
     */
    PlaybackState.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * The third argument turns on access order: every get or put moves the entry to the end, so
     * iteration starts with the least recently used entry. containsKey does not count as an
     * access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The directory of downloaded audio files, on the external storage.
     */
    String getDirectory() {
        // Worked out again on every call, so every file path this map gives sits in the
        // audio_cache folder of the public podcasts directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "audio_cache").getPath();
    }

    synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    /**
     * An unknown URL gives a new empty item rather than null, and nothing is added to the map.
     */
    synchronized CacheItem getCacheItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * obtain creates a missing entry. The listener runs after the lock is released and only when
     * the status really changed.
     */
    void setStatus(String url, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.status != status;
            item.status = status;
        }
        PlaybackState.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized void setKeep(String url, boolean keep) {
        obtain(url).keep = keep;
    }

    /**
     * True when the item's file is recorded as downloaded.
     */
    synchronized boolean hasFile(String url) {
        // Looks only at the keep flag of an existing entry; an unknown URL gives false without
        // creating an entry.
        CacheItem item = items.get(url);
        return item != null && item.keep;
    }

    synchronized String getAlias(String url) {
        return obtain(url).alias;
    }

    /**
     * Creates the entry if it is missing, which fixes the URL's alias; the path is that alias
     * inside getDirectory().
     */
    synchronized String getPath(String url) {
        return new File(getDirectory(), obtain(url).alias).getPath();
    }

    /**
     * Built from the alias path plus ".part", without using the stored tempPath field.
     */
    synchronized String getTempPath(String url) {
        return getPath(url) + ".part";
    }

    synchronized void setTempPath(String url, String tempPath) {
        obtain(url).tempPath = tempPath;
    }

    synchronized int getSeekPosition(String url) {
        CacheItem item = items.get(url);
        // -1 marks a URL with no entry, and mergeFrom reads the same value as "no position".
        return item != null ? item.seekPosition : -1;
    }

    synchronized void setSeekPosition(String url, int seekPosition) {
        obtain(url).seekPosition = seekPosition;
    }

    void setItemStatus(String url, int seekPosition, CacheItem.CacheStatus status) {
        setSeekPosition(url, seekPosition);
        setStatus(url, status);
    }

    /**
     * Adds the other map's items that this one lacks; for shared ones, a kept file is taken over,
     * and the other map's status (unless NONE) and position (unless none) win as the newer ones.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock, and only then is this map changed under this
        // lock, so the two locks are never held together.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine == null) {
                    // A new URL takes the other map's CacheItem object itself, so both maps then
                    // share that item.
                    items.put(entry.getKey(), item);
                } else {
                    // Example: mine has keep false, status X, position 30; theirs has keep true,
                    // status NONE, position -1. The result is keep true, status X, position 30.
                    // Alias and tempPath always stay this map's own.
                    mine.keep |= item.keep;
                    if (item.status != CacheItem.CacheStatus.NONE) {
                        mine.status = item.status;
                    }
                    if (item.seekPosition >= 0) {
                        mine.seekPosition = item.seekPosition;
                    }
                }
            }
        }
        // A merge can push the map over its size, so eviction runs once at the end, outside this
        // method's lock.
        evict();
    }

    /**
     * Every URL with its item, in least-recently-used order.
     */
    synchronized Map<String, CacheItem> getItems() {
        // The copy keeps the current order but is not access-ordered, so reading it never reorders
        // this map.
        return new LinkedHashMap<>(items);
    }

    /**
     * Replaces any entry for the URL and skips eviction, so the map can exceed maxSize until the
     * next obtain or merge.
     */
    synchronized void putItem(String url, CacheItem item) {
        items.put(url, item);
    }

    /**
     * Called only with the lock held. A new entry gets its alias and becomes the most recent, so
     * eviction drops older unkept entries first. For example, with maxSize 2 and unkept A and B,
     * obtaining C removes A.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.alias = aliasFor(url);
            items.put(url, item);
            evict();
        }
        return item;
    }

    /**
     * A file name for the URL: its last path segment, made unique with the URL's hash.
     */
    private static String aliasFor(String url) {
        String base = AudioCacheService.getBaseName(url).replaceAll("[^A-Za-z0-9._-]", "_");
        // A negative hash prints as eight hex digits. The prefix keeps two URLs with the same base
        // name apart unless their hashes collide. For example, the base "ep 1.mp3" becomes
        // "ep_1.mp3" after the hash prefix and underscore.
        return Integer.toHexString(url.hashCode()) + "_" + base;
    }

    /**
     * Walks from the least recently used entry and removes unkept entries until the size is at
     * most maxSize. Kept entries are skipped, so a map holding only kept entries stays over its
     * size. Files are deleted inside the lock, and the callback runs after it.
     */
    private void evict() {
        List<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            // Example: with maxSize 2 and entries A (kept), B and C, B is removed and the walk
            // stops at size 2, leaving A and C.
            while (items.size() > maxSize && it.hasNext()) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getValue().keep) {
                    it.remove();
                    File file = new File(getDirectory(), entry.getValue().alias);
                    if (file.exists()) {
                        // The delete result is stored as text in the String array and parsed back
                        // below.
                        deleted.add(new String[] { entry.getKey(), file.getPath(), String.valueOf(file.delete()) });
                    }
                }
            }
        }
        // When evict is reached through obtain, the caller's lock is still held while these
        // callbacks run.
        DeleteCallback callback = deleteCallback;
        for (String[] d : deleted) {
            if (callback != null) {
                callback.onDelete(d[0], d[1], Boolean.parseBoolean(d[2]));
            }
        }
    }
}

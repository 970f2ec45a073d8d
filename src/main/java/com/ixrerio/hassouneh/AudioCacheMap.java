/*
 * Keeps cache entries in an access-ordered LinkedHashMap that is guarded by this object's lock.
 * When a put takes the count past the limit, the least recently used entry is dropped and its file
 * is deleted. Status changes are reported to statusListener outside the lock. write and read turn
 * the entries into a JSON array and back, in their recency order, and merge pulls in another map's
 * entries.
 */
package com.ixrerio.hassouneh;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The cache entries keyed by URI, least recently used first. Past its size it drops the least
 * recently used entry and deletes that entry's file.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With a size of 0, every new entry is evicted as soon as it is put, so EMPTY never holds an
     * entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read once per notification without the lock, so it can be set or replaced at any time.
     */
    public AudioCacheInterface.StatusListener statusListener;
    /**
     * May be null; evict then still deletes the file but reports it to no one.
     */
    public DeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument makes the order access order: get and put move a key to the most
        // recent end.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. Here size() is the map's count and AudioCacheMap.this.size
                // is the limit. Example with a limit of 2: put a, then b, then get(a) makes the
                // order b, a. Putting c makes three entries, so b is evicted and its file is
                // deleted.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        // Nothing is deleted or reported for an entry with no path or whose file is already gone.
        if (item.path == null || !new File(item.path).exists()) {
            return;
        }
        boolean success = new File(item.path).delete();
        if (deleteListener != null) {
            deleteListener.onDeleted(item.key, item.path, success);
        }
    }

    /**
     * The entry for the key, made when the key is new.
     */
    private CacheItem item(String key) {
        // Because the map is access-ordered, this get also marks the key as most recently used.
        // The put for a new key may evict the oldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey is not an access, so checking a key leaves its place in the order unchanged.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gets a new CacheItem that is not put in the map, so any change made to it is
     * lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * The listener runs after the lock is released, so a slow listener does not hold up other
     * callers.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        // Copied to a local so that a listener cleared by another thread between the check and the
        // call is not called as null.
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Never returns null. A missing key or a missing path gives an empty string, and, unlike
        // item(), no entry is created.
        return item != null && item.path != null ? item.path : "";
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A file in the cache directory named from the key: the hash of the whole key, then the last
     * part of its path. Example: "http://host/music/song.mp3" gives "<hash>_song.mp3".
     */
    public String generateFilePath(String key) {
        // Everything after the last slash is kept, and a key without a slash keeps its whole text.
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore. The hash is printed as unsigned hex, so a negative hashCode still gives only
        // hex digits.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /**
     * The cache directory on external storage; StorageUtils.isAvailable() tells whether it can be
     * used.
     */
    public String getDirectory() {
        // Computed from Environment on every call; nothing is stored.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * Takes in the other map's entries. Where both hold a key, the other map's entry replaces this
     * one's.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one's lock, so the two
        // locks are never held together.
        LinkedHashMap<String, CacheItem> taken;
        synchronized (other) {
            taken = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Entries arrive in the other map's order, least recently used first, and become the
            // most recently used here. If the total passes the limit, this map's oldest entries
            // are evicted and their files are deleted. The CacheItem objects are shared with the
            // other map, not copied.
            items.putAll(taken);
        }
    }

    /**
     * Writes every entry as a JSON array, least recently used first, so that read() restores the
     * order.
     */
    synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating values() does not count as access, so writing leaves the order unchanged.
            for (CacheItem item : items.values()) {
                // org.json's put with a null value leaves the key out, so a null path is absent
                // and read() detects that with isNull. Status is stored by its constant name.
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        // The loaded map starts with no listeners, and its limit is the default, not the size of
        // the map that was saved.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            // The \A delimiter makes the whole stream a single token.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            // An empty stream becomes an empty string, which JSONArray rejects, so an empty file
            // ends in IOException.
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries are added in file order, which rebuilds the saved recency order. If the
                // file holds more entries than the default size, the earliest are evicted while
                // reading and their files are deleted.
                CacheItem item = map.item(object.getString("key"));
                item.path = object.isNull("path") ? null : object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException covers a status name that is not a Status constant.
            throw new IOException(e);
        }
        return map;
    }
}

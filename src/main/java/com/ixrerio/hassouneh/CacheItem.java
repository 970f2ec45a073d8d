/*
 * A plain mutable record with public fields. The AudioCacheMap that holds an item does the
 * locking.
 */
package com.ixrerio.hassouneh;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, the file it is downloaded to, and where
 * its download stands.
 */
public class CacheItem {
    public enum Status {
        /**
         * Saved by name in the cache file, so renaming a constant makes older files fail to load.
         */
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String key;
    public String path;
    public boolean downloaded;
    /**
     * A new item is READY with progress 0, no path and not downloaded.
     */
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item for a key that is not in the cache: no path, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}

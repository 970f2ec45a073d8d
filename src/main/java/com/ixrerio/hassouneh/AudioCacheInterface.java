/*
 * Declares what a bound client can do with the current audio cache, keyed by URI. StatusListener
 * is the callback that AudioCacheMap uses to report each status change.
 */
package com.ixrerio.hassouneh;

import android.app.PendingIntent;

/**
 * What a client that binds to AudioCacheService can ask of the current cache.
 */
public interface AudioCacheInterface {
    /**
     * AudioCacheMap calls this only after it has released its lock, so a listener may call back
     * into the map.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onPlay);

    boolean requestDownload(String key);

    boolean delete(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getCacheDirectory();

    String getFilePath(String key);

    String getFileName(String key);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progressPercent, CacheItem.Status status);

    void markDownloaded(String key, boolean downloaded);
}

/*
 * Handles SET_DOWNLOADED requests on the worker thread by editing a cache map that may not be the
 * current one. It prefers the map that AudioCacheService has registered under the filename, so the
 * in-memory copy and its status listener see the change, and otherwise reads the file. The
 * inherited save writes the result, and the reply repeats every extra of the request.
 */
package com.ixrerio.hassouneh;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the AUDIO_CACHE_FILENAME cache (the registered map, else the file),
 * writes the file, and replies SAVED, ERROR or CANCELLED with the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

        String result;
        try {
            // Editing the registered map keeps memory and file in step; editing a freshly read
            // copy would leave the registered map behind the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = read(filename);
            }
            // The map is changed before save checks the cancel flag, so a registered map keeps the
            // change even when the reply is CANCELLED or ERROR.
            cache.setFilePath(key, path);
            cache.setDownloaded(key, true);
            // setStatus notifies the map's statusListener, if one is set.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            result = save(filename, cache);
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        reply(result, new Intent().putExtras(intent));
    }

    /**
     * The cache in the file, or a new one where there is no file yet.
     */
    private AudioCacheMap read(String filename) throws IOException {
        // A missing file gives a new map with the default size. Any other read or parse failure
        // reaches the caller as IOException and ends in ERROR.
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }
}

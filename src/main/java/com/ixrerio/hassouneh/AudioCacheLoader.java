/*
 * Runs on the IntentService worker thread, one request at a time. It parses the named private file
 * with AudioCacheMap.read and, unless the service was destroyed in the meantime, registers the map
 * with AudioCacheService under that filename. The outcome goes out as a local broadcast whose
 * action ends in the result, and it carries the filename and the merge flag unchanged.
 */
package com.ixrerio.hassouneh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into an AudioCacheMap, registers the map with
 * AudioCacheService and replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        boolean mergeAndDelete
                = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);

        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cache = AudioCacheMap.read(in);
            // Checked only after the file has been read, so a load that finishes after onDestroy
            // still reads the file but registers nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        // The result is the last part of the action, so receivers filter on LOADED,
        // FILE_NOT_FOUND, ERROR or CANCELLED.
        Intent reply = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioapp.extra.FILENAME", filename);
        // The loader itself never acts on MERGE_AND_DELETE; it only hands the flag back to the
        // receiver of the reply.
        reply.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

/*
 * Handles one save request at a time on the worker thread. It looks up the map that
 * AudioCacheService holds for the filename, writes it with AudioCacheMap.write and broadcasts the
 * result. Because the service is started as a foreground service, onStartCommand posts an ongoing
 * notification before the request is queued. save and reply are final so that AudioCacheUpdater
 * reuses them, replying under its own name.
 */
package com.ixrerio.hassouneh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache that AudioCacheService registered under a filename to the app's private file of
 * that name and replies SAVED, ERROR or CANCELLED. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Goes into the broadcast action, so each subclass replies under its own name.
     */
    private final String name;
    /**
     * Set by onDestroy on the main thread and read on the worker.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService has to call startForeground soon after it
        // starts. Doing it here, before the request is queued, covers the wait behind earlier
        // requests.
        startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        Intent reply = new Intent();
        reply.putExtra("com.example.audioapp.extra.FILENAME", filename);
        // The reply carries only the filename.
        reply(save(filename, AudioCacheService.getCache(filename)), reply);
    }

    /**
     * Writes the cache to the file and gives the reply for it: SAVED, ERROR or CANCELLED.
     */
    final String save(String filename, AudioCacheMap cache) {
        // Checked before the file is opened, so nothing is written once onDestroy has run.
        if (cancelled) {
            return "CANCELLED";
        }
        // No cache is registered under this filename.
        if (cache == null) {
            return "ERROR";
        }
        // MODE_PRIVATE replaces the file's contents. openFileOutput throws
        // IllegalArgumentException for a name that contains a path separator, which ends in ERROR.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.write(out);
            return "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            return "ERROR";
        }
    }

    /**
     * Broadcasts the reply as this service's broadcast of that result, e.g.
     * com.example.audioapp.AudioCacheSaver.broadcast.SAVED.
     */
    final void reply(String result, Intent reply) {
        // The action is the service name plus the result, and the category lets receivers that
        // filter on the default category match it.
        reply.setAction("com.example.audioapp." + name + ".broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

/*
 * Keeps one in-memory audio cache map as the current cache and carries out downloads, saves and
 * loads for it by starting helper services and listening for their local broadcasts. Requests
 * arrive through onStartCommand actions or through the bound interface. A download starts
 * FileDownloader, raises a foreground notification and records the key as pending; the downloader
 * receiver then updates item status, passes downloads made for another cache file to
 * AudioCacheUpdater, and leaves the foreground state once the active count falls to zero, saving
 * first if anything changed. Saver and loader jobs receive maps by file name through a static
 * registry. Results are sent again as AudioCache broadcasts for local listeners.
 */
package com.ixrerio.hassouneh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Every map this service creates or adopts gets this listener. On success it broadcasts
     * DELETED with the key and path. On failure it broadcasts ERROR with a localized message that
     * names the path, and the key goes in the FILE extra.
     */
    final private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        final public void onDeleted(String key, String path, boolean success) {
            if (success == true) {
                broadcastDeleted(key, path);
            }
            else {
                String message
                        = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Built with the default size when the service object is constructed. onCreate replaces it if
     * it is null or the EMPTY sentinel, and onDestroy sets it to null, which is why every public
     * accessor checks it for null first.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * The name under which currentCache is saved and loaded. It stays empty until selectCache sets
     * it. The downloader receiver compares it with each broadcast's cache-file extra to decide
     * whether the broadcast belongs to this cache, and SAVE_CACHE and LOAD_CACHE fall back to it
     * when no name is given.
     */
    String currentFilename = "";

    /**
     * Optional outside listener. When it is non-null, statusListener calls it after broadcasting
     * each status change.
     */
    private AudioCacheInterface.StatusListener listener = null;
    /**
     * Keys of downloads this service is tracking. It is set back to null each time it becomes
     * empty, so null means nothing is pending; isPending and every removal site check for null.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Counts foreground notifications raised by download(); each finished pending download takes
     * one off. Every decrement site clamps it at zero, and reaching zero saves unsaved changes and
     * calls stopForeground(true), which removes the notification.
     */
    private int activeDownloads = 0;
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * A cache file to load after the save in progress finishes; the saver receiver starts its
     * loader and then clears it. startLoader also clears it when it starts a load for the same
     * name.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock milliseconds for the last change and the last confirmed save. hasUnsavedChanges
     * compares them. For example, with a change at 5000 and a save at 4000 there are unsaved
     * changes; a SAVED broadcast at 6000 clears that state.
     */
    private long lastChangeTime = 0, lastSaveTime = 0;

    /**
     * Name of the file whose load or save is in progress, or empty when none is. startLoader and
     * startSaver refuse a second job for the same name, and the saver and loader receivers ignore
     * broadcasts whose file name differs.
     */
    private String loadingFilename, savingFilename;

    /**
     * Each receiver is created and registered with the local broadcast manager in onCreate, then
     * unregistered and set to null in onDestroy; the null checks keep either step from happening
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    LocalBroadcastManager localBroadcastManager = null;

    /**
     * Set as the statusListener of the current map. It stamps lastChangeTime first, so any status
     * change counts as unsaved. It then broadcasts STATUS_CHANGE and finally calls the optional
     * outside listener.
     */
    private AudioCacheInterface.StatusListener statusListener =
    new AudioCacheInterface.StatusListener() {
        @Override
        final public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Static registry from cache file name to map, shared by every instance of this class and
     * created lazily as a ConcurrentHashMap. startSaver registers a map here before it starts a
     * save, and the loader receiver and selectCache look maps up here by name.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * The capacity argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one active download and posts the same notification id in the foreground, so
     * repeated calls replace one notification rather than stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry for the name, and any other
     * cache replaces whatever was registered under it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (caches != null) {
            if (cache != null) {
                caches.put(filename, cache);
            }
            else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Sets the boolean "notfound_<filename>" to true in the private "AudioCacheService"
     * preferences. apply() writes it asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(
            Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Handles the five FileDownloader actions. A broadcast is handled when the cache file it was
     * started for is the current one, or when its key is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraFilename = intent.getStringExtra(
                    "com.example.audioapp.extra.AUDIO_CACHE_FILENAME"
            );

            // For example, an extra of "a.cache" with currentFilename "a.cache" gives true. A null
            // extra, or "b.cache", gives false.
            boolean isCurrent
                    = (extraFilename != null
                    && extraFilename.equals(currentFilename));

            // The status is set and the key is recorded as pending, but activeDownloads is not
            // incremented here; only download() does that.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI"
                );

                if (key == null || key.length() <= 0
                        || !(isCurrent || currentCache.contains(key))) {
                    return;
                }

                String path = intent.getStringExtra(
                        "com.example.audioapp.extra.TO_PATH"
                );

                currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

                addPending(key);

                broadcastDownloading(key, path);
            }

            // Two independent parts follow. The first updates the current map if the broadcast
            // concerns it. The second passes the download to the updater when the broadcast names
            // another cache file. Both run when the key is in the current map but the broadcast
            // came from a different file.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI"
                );

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (isCurrent || currentCache.contains(key)) {
                    String path = intent.getStringExtra(
                            "com.example.audioapp.extra.TO_PATH"
                    );

                    // The downloaded flag is set before the status, so the status change that
                    // statusListener broadcasts comes after the item is already marked downloaded.
                    currentCache.setDownloaded(key, true);
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(
                            "com.example.audioapp.extra.AUTOPLAY", false);

                    // When the caller asked for autoplay, the supplied PendingIntent is fired. One
                    // that has already been cancelled is skipped without any other effect.
                    if (autoplay) {
                        PendingIntent pendingIntent
                                = intent.getParcelableExtra(
                                "com.example.audioapp.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException cex) {
                                // It's OK - nothing to do
                            }
                        }
                    }

                    // This must be read before the key is removed from the pending set below;
                    // otherwise isPending would always report false.
                    boolean wasPending = isCurrent || isPending(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // Only downloads started for this cache file, or still pending, lower the
                    // count, so an unrelated download already held in the map cannot end the
                    // foreground state early.
                    if (wasPending) {
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // Passes the result to AudioCacheUpdater, which records it in the named cache
                // file. All original extras are copied, then the file name, key and path are set
                // under the names the updater reads. The updater's outcome returns through
                // AudioCacheUpdaterReceiver.
                if (!isCurrent) {
                    // The download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra(
                            "com.example.audioapp.extra.TO_PATH"
                    );

                    // Without a file name, a key and a target path, the updater would have nothing
                    // to record, so the broadcast is dropped.
                    if (extraFilename == null || extraFilename.isEmpty()
                        || key == null || key.isEmpty()
                        || path == null || path.isEmpty()) {
                        return;
                    }

                    Intent updaterIntent = new Intent(
                            "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(),
                            AudioCacheUpdater.class);

                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }

                    updaterIntent.putExtra(
                            "com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                            extraFilename);
                    updaterIntent.putExtra(
                            "com.example.audioapp.extra.KEY",
                            key);
                    updaterIntent.putExtra(
                            "com.example.audioapp.extra.PATH",
                            path);

                    ContextCompat.startForegroundService(
                            AudioCacheService.this, updaterIntent);
                }
            }

            // Only the shared notification is updated here; item progress in the map is not
            // changed by this branch.
            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI"
                );

                if (key == null || key.length() <= 0
                        || !(isCurrent
                        || currentCache.contains(key))) {
                    return;
                }

                long progressBytes = intent.getLongExtra(
                        "com.example.audioapp.extra.PROGRESS_BYTES",
                        0
                );

                long totalBytes = intent.getLongExtra(
                        "com.example.audioapp.extra.TOTAL_BYTES",
                        0
                );

                String path = intent.getStringExtra(
                        "com.example.audioapp.extra.TO_PATH"
                );

                // Takes the last path segment as the display name. "/data/x/song.mp3" gives
                // "song.mp3". "C:\a\b.mp3" has no '/', so the backslash search gives "b.mp3".
                // "song.mp3" has neither separator and stays as it is. A null path gives an empty
                // name.
                String filename = "";

                if (path != null) {
                    int lastSlashPos = path.lastIndexOf('/');
                    if (lastSlashPos < 0) {
                        lastSlashPos = path.lastIndexOf('\\');
                    }

                    filename = path;
                    if (lastSlashPos >= 0) {
                        filename
                                = path.substring(lastSlashPos + 1);
                    }
                }

                // The shared builder is changed in place, and the byte counts are cast to int for
                // setProgress. The same id as the foreground notification is used, so the ongoing
                // notification is updated rather than a second one posted.
                Notification notification
                        = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes,
                                (int)progressBytes,
                                false)
                        .build();

                notificationManager.notify(
                        R.id.audio_download_notification,
                        notification);
            }

            // The CANCELLED status is recorded for any key that passes the guard. The pending and
            // count bookkeeping runs only for downloads of this cache file or keys still pending,
            // the same rule the DOWNLOADED branch uses.
            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI"
                );

                if (key == null || key.length() <= 0
                        || !(isCurrent
                        || currentCache.contains(key))) {
                    return;
                }

                currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                if (!isCurrent && !isPending(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }

            // Same bookkeeping as CANCELLED. In addition, the error is broadcast before the
            // pending check, so a listener hears about every relevant failure.
            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.FROM_URI"
                );

                if (key == null || key.length() <= 0
                        || !(isCurrent
                        || currentCache.contains(key))) {
                    return;
                }

                currentCache.setStatus(key, CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra(
                        "com.example.audioapp.extra.ERROR_MESSAGE"
                );

                // A non-empty downloader message is sent on with the key. Otherwise a generic
                // ERROR broadcast goes out with an empty FILE extra.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(key, errorMessage);
                }
                else {
                    broadcastError();
                }

                if (!isCurrent && !isPending(key)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Starts a save only when the last change is newer than the last confirmed save. startSaver
     * ignores an empty name, so nothing is saved before a cache file has been selected.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges() == true) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * The set is created on first use; adding a key that is already present has no effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every broadcast method sends through localBroadcastManager, which onCreate assigns, so none
     * of them may run before onCreate. Each adds CATEGORY_DEFAULT to match the category the
     * receivers' filters require.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A plain request: no overwrite, no autoplay and no play intent.
     */
    final public boolean requestDownload(String key) {
        return download(key, false, false, null);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a job when the item is marked downloaded and its file
     * still exists.
     */
    private void broadcastAlreadyInCache (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message, for failures that have no key or text attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.audioapp.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * status.name() needs a non-null status. The key goes in the FILE extra, the same extra
     * broadcastErrorMessage uses.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        intent.putExtra("com.example.audioapp.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These four setters pass straight through to the current map and do nothing once onDestroy
     * has cleared it.
     */
    final public void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    final public void markDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    final public void setProgressAndStatus(
            String key,
            int progressPercent,
            CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progressPercent, status);
        }
    }

    final public void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Built once and reused for every notification on the "audio_cache" channel, which onCreate
     * creates on API 26 and later. Callers change content text and progress on this one instance,
     * so a setting stays in later builds unless a caller overwrites it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder
                    = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Checks in order. A key already pending returns true without a new job. A null map or a null
     * or empty key returns false. Without overwrite, an item marked downloaded whose file exists
     * becomes READY, an ALREADY_IN_CACHE broadcast is sent, and the method returns true; if the
     * file is gone it is downloaded again. Unavailable storage returns false. Otherwise the item
     * is QUEUED, a new path is generated, FileDownloader is started and the key becomes pending.
     */
    final public boolean download(
            String key, boolean overwrite, boolean autoplay, final PendingIntent onPlay) {
        if (isPending(key) == true) {
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            if (overwrite != true && currentCache.isDownloaded(key) == true) {
                String path = currentCache.getFilePath(key);
                if (new File(path).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
        } else {
            return false;
        }

        if (StorageUtils.isAvailable() == false) {
            return false;
        }

        currentCache.setStatus(key, CacheItem.Status.QUEUED);

        // Makes sure the cache directory exists before a path inside it is handed to the
        // downloader. The mkdirs result is ignored, so a directory that already exists is not an
        // error.
        new File(currentCache.getDirectory()).mkdirs();

        String path = currentCache.generateFilePath(key);

        currentCache.setFilePath(key, path);

        Intent downloadIntent = new Intent(
                this, FileDownloader.class);

        downloadIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);

        // Read back from the map after setFilePath, so the intent carries the path the map
        // actually stored.
        path = currentCache.getFilePath(key);

        downloadIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);

        downloadIntent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER",
                "audio/*");

        downloadIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);

        // The current file name is sent with the job so that the downloader's broadcasts can be
        // matched back to this cache, or passed on to the updater if the current file has changed
        // since.
        downloadIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                currentFilename);

        downloadIntent.putExtra("com.example.audioapp.extra.TIMESTAMP",
                System.currentTimeMillis());

        if (onPlay != null) {
            downloadIntent.putExtra(
                    "com.example.audioapp.extra.AUTOPLAY_INTENT",
                    onPlay);
        }

        // The downloader always receives OVERWRITE false; the overwrite argument only skips the
        // already-in-cache shortcut above.
        downloadIntent.putExtra("com.example.audioapp.extra.OVERWRITE",
                false);

        // MIME types the downloader is told to reject; here only text/html.
        ArrayList<String> unacceptableTypes
                = new ArrayList<>();

        unacceptableTypes.add("text/html");

        downloadIntent.putStringArrayListExtra(
                "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableTypes
        );

        // Raises the count and the foreground notification before the downloader starts. The
        // matching decrement comes from a DOWNLOADED, CANCELLED or ERROR broadcast, or from the
        // updater receiver.
        showForegroundNotification(
                getNotificationBuilder()
                        .setContentText("")
                        .build()
        );

        this.startService(downloadIntent);

        addPending(key);

        return true;
    }

    /**
     * Returns true whenever the map, key, storage and downloaded flag allow a delete, even though
     * the outcome comes later. An existing file is removed by a FileDeleteTask whose callback
     * updates the item and broadcasts DELETED or an error. A file that is already missing only
     * resets the flag and status, without a broadcast. An empty path changes nothing.
     */
    final public boolean delete(final String key) {
        if (currentCache != null && key != null && key.length() > 0
                && StorageUtils.isAvailable() == true
                && currentCache.isDownloaded(key) == true) {
            final String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {

                    FileDeleteTask task
                            = new FileDeleteTask
                            (
                                    new FileDeleteTask.Callback()
                                    {
                                        @Override
                                        public final void onComplete(boolean result) {
                                            if (result == true) {
                                                currentCache.setDownloaded(key, false);
                                                currentCache.setStatus(key, CacheItem.Status.READY);
                                                broadcastDeleted(key, path);
                                            }
                                            else {
                                                String message
                                                        = getString(R.string.unable_to_delete_file, path);
                                                broadcastErrorMessage(key, message);
                                            }
                                        }
                                    }
                            );

                    task.execute(path);
                } else {
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * These getters fall back to CacheItem.empty(), false or an empty string when there is no
     * current map, so callers never receive null from them just because the service has been
     * destroyed.
     */
    final public CacheItem getItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    final public boolean hasItem(String key) {
        return (currentCache != null) && currentCache.contains(key);
    }

    final public boolean isDownloaded(String key) {
        return (currentCache != null) && currentCache.isDownloaded(key);
    }

    final public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    final public String getFilePath(String key) {
        if (currentCache != null)
            return currentCache.getFilePath(key);
        return "";
    }

    final public String getFileName(String key) {
        if (currentCache != null)
            return currentCache.getFileName(key);
        return "";
    }

    /**
     * Null-safe for both the set and the key; a set that has been reset to null counts as empty.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key));
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The order matters. The broadcast manager comes first because everything later broadcasts
     * through it. The notification channel must exist before download() posts a notification on
     * it. The current map gets statusListener so its changes are broadcast, and each receiver is
     * registered only if it is not already.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (
                NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel
                    = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET
            );

            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(
                    notificationChannel
            );
        }

        // AudioCacheMap.EMPTY is treated like null here, so the service always starts with a
        // private map it can change.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");

            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");

            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");

            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver
                    = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");

            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");

            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");

            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");

            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each action applies only when the broadcast names the save in progress; broadcasts for any
     * other name are ignored. After any outcome, savingFilename is cleared and a deferred load in
     * pendingFilename, if set, is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audioapp.extra.FILENAME"
                );

                if (filename == null
                    || !filename.equals(savingFilename)) {
                    return;
                }

                // Marks the confirmed save time, so hasUnsavedChanges stays false until the next
                // status change.
                lastSaveTime = System.currentTimeMillis();

                broadcastSaved(filename);

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audioapp.extra.FILENAME"
                );

                if (filename == null
                    || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastCancelled(filename);

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audioapp.extra.FILENAME"
                );

                if (filename == null
                    || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastError();

                savingFilename = "";

                if (pendingFilename != null && pendingFilename.length() > 0) {
                    startLoader(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE set and a file other than the current one, the
     * map loaded under that name absorbs the current map through merge, becomes the current map
     * under the current name, and its file is deleted, flagged in preferences and dropped from the
     * registry. Without that flag, a load of the current file is adopted through selectCache.
     * Every other LOADED broadcast is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audioapp.extra.FILENAME"
                );

                boolean deleteFile = intent.getBooleanExtra(
                        "com.example.audioapp.extra.MERGE_AND_DELETE", false
                );

                if (filename != null && filename.length() > 0) {
                    if (deleteFile == true) {
                        if (filename.equals(currentFilename) == false) {
                            // The loaded map is expected in the static registry under the loaded
                            // file's name; if it is missing, the broadcast is ignored.
                            AudioCacheMap cache = getCache(filename);

                            if (cache != null) {
                                // Merge the loaded cache into the current one, then drop its file
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                if (cache != currentCache
                                        && currentCache != null) {
                                    // merge is called only when the two maps differ, with the
                                    // outgoing current map as its argument; afterwards the loaded
                                    // map replaces it.
                                    cache.merge(currentCache);
                                }

                                currentCache = cache;

                                // Registered under the current file name rather than the loaded
                                // one, so later saves of the current name write the merged map.
                                registerCache(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded file is looked for and
                                // deleted.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task
                                            = new FileDeleteTask
                                            (
                                                    new FileDeleteTask.Callback() {
                                                        @Override
                                                        public final void onComplete(boolean result) {
                                                            // Nothing to do once the merged file is gone
                                                        }
                                                    }
                                            );

                                    task.execute(path);
                                }

                                // The name is recorded as not found whether or not the file
                                // existed; the deletion itself runs asynchronously with an empty
                                // callback.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0
                                        && caches != null) {
                                    caches.remove(filename);
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (filename.equals(currentFilename) == true) {
                        // merge is true, so if the registry holds a different map for this name,
                        // the current map is passed to it before it becomes current.
                        AudioCacheService.this.selectCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                // Loading or merging counts as a change, so the next saveCurrentCache writes the
                // result.
                lastChangeTime = System.currentTimeMillis();

                // Both modes broadcast LOADED. Only a plain load clears loadingFilename; after a
                // merge it is left as it was.
                if (deleteFile == false) {
                    broadcastLoaded(filename);
                    loadingFilename = "";
                } else {
                    broadcastLoaded(filename);
                }
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audioapp.extra.FILENAME"
                );

                if (filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is only flagged in preferences, without a broadcast. A
            // plain load of the file being loaded reports a generic error and clears
            // loadingFilename.
            if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audioapp.extra.FILENAME"
                );

                boolean deleteFile = intent.getBooleanExtra(
                        "com.example.audioapp.extra.MERGE_AND_DELETE", false
                );

                if (deleteFile == true) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null
                            && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors in merge mode are dropped without a broadcast; a plain load reports a generic
            // error only when the broadcast names the file being loaded.
            if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.example.audioapp.extra.FILENAME"
                );

                boolean deleteFile = intent.getBooleanExtra(
                        "com.example.audioapp.extra.MERGE_AND_DELETE", false
                );

                if (deleteFile == false) {
                    if (filename != null
                            && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater's results for downloads that FileDownloaderReceiver passed on.
     * SAVED always fires any autoplay intent and broadcasts DOWNLOADED, but only a key still
     * pending lowers the active count. CANCELLED and ERROR change state only for keys that are
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                String path
                        = intent.getStringExtra("com.example.audioapp.extra.PATH");

                boolean autoplay = intent.getBooleanExtra(
                        "com.example.audioapp.extra.AUTOPLAY", false
                );

                if (autoplay == true) {
                    PendingIntent pendingIntent
                            = intent.getParcelableExtra(
                            "com.example.audioapp.extra.AUTOPLAY_INTENT"
                    );

                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                            // It's OK - nothing to do
                        }
                    }
                }

                // A key that is not pending had no part in activeDownloads, so only the DOWNLOADED
                // broadcast is sent and the count is left alone.
                if (isPending(key) == false) {
                    broadcastDownloaded(key, path);
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                broadcastDownloaded(key, path);

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioapp.extra.KEY");

                if (key == null || key.length() <= 0 || isPending(key) == false) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                        "com.example.audioapp.extra.KEY"
                );

                if (key == null || key.length() <= 0 || isPending(key) == false) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                --activeDownloads;

                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * For example, lastChangeTime 7000 and lastSaveTime 7000 give false; a change at 7001 makes it
     * true until the next SAVED broadcast.
     */
    final private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Receivers are unregistered first, so no broadcast can reach the state being torn down. The
     * save runs while currentCache is still set, because startSaver ignores a null cache. The
     * listeners are then detached, so a map still held in the static registry no longer calls back
     * into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only ensure the service is running.
     * SAVE_CACHE and LOAD_CACHE use the current file name when none is given. DOWNLOAD and DELETE
     * pass their extras to download() and delete(). START_NOT_STICKY means the system does not
     * restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            boolean onlyIfChanged
                    = intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false);

            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true;
            // without it the save always starts, provided startSaver accepts the name.
            if (onlyIfChanged == false || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

            boolean overwrite
                    = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);

            boolean autoplay
                    = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);

            PendingIntent onPlay
                    = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, onPlay);
        } else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name, which need not be the current file name;
     * startSaver also registers the map under that name.
     */
    final void save(String newFilename) {
        startSaver(newFilename, currentCache);
    }

    /**
     * Drops empty names, a null map, and a repeat of the save in progress. The map is registered
     * before the saver starts so the saver can be handed it by name. savingFilename is set before
     * the start, and a save under another name replaces it, so the saver receiver then accepts
     * only the newer name's broadcasts.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0
                || cache == null || filename.equals(savingFilename)) {
            return;
        }

        Intent intent
                = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Drops empty names and a repeat of the load in progress. loadingFilename is set before the
     * loader starts, so its broadcasts can be matched. A pending load of the same name is cleared,
     * because it is now running.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFilename)) {
            return;
        }

        Intent intent
                = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent
                = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

     /**
      * If the registry has no map for the name, a new empty map becomes current, is registered and
      * gets a loader; when the loader reports LOADED for this name, the receiver calls back here
      * with merge true. If a map is registered, it takes over the listeners, is passed the old
      * current map through merge when merge is true and the two differ, and becomes current.
      * currentFilename is updated in both cases.
      */
     final void selectCache (String filename, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(
                    AudioCacheService.defaultCacheSize(), deleteListener);

            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        }
        else {
            cache.deleteListener = deleteListener;

            cache.statusListener = statusListener;

            if (merge == true && currentCache != null
                    && cache != currentCache) {
                cache.merge(currentCache);
            }

            currentCache = cache;
        }

        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    final public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }

        return null;
    }
}

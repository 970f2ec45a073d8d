/*
 * Drives AudioCacheService under Robolectric through start commands and its bound interface, then
 * runs whichever IntentService it started (saver, loader or updater) on the test thread. Cache
 * files live in the app's private file storage and are written and read with AudioCacheMap's write
 * and read, so tests can prepare and inspect them directly. Assertions combine the recorded
 * broadcasts, the contents of those files, the service's current cache and the static registry of
 * named caches.
 */
package com.ixrerio.hassouneh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * The cache's files (save, load, select, merge, update) and its bound interface, through
 * AudioCacheService. The registered caches outlive a test, so each test names its own files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Prefixes that all action, broadcast and extra names are built from.
     */
    private static final String AC = "com.example.audioapp.AudioCache.";
    private static final String EXTRA = "com.example.audioapp.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Includes the updater's SAVED broadcast, so a test can check the updater's report
        // alongside the service's own.
        broadcasts = new Broadcasts(AC + "broadcast.SAVED", AC + "broadcast.LOADED", AC + "broadcast.ERROR",
                AC + "broadcast.DOWNLOADED", AC + "broadcast.DELETED", AC + "broadcast.STATUS_CHANGE",
                "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void start(String action, String filename) {
        // Every file action names its target cache file through the FILENAME extra.
        Intent intent = new Intent(AC + "action." + action).putExtra(EXTRA + "FILENAME", filename);
        // Always start id 1; tests that need distinct ids call startCommand themselves.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The service as a client that binds gets it.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bound() {
        // The cast relies on onBind returning a ServiceBinder whose service is AudioCacheService.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Runs the service that was started next, as Android would.
     */
    private <T extends IntentService> void runNext(Class<T> type) {
        // Fails the test if the next pending start targets another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Handled inline, then broadcasts are idled so the service has processed the result before
        // any assertion.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        Broadcasts.idle();
    }

    private void writeCacheFile(String filename, String downloadedKey) throws IOException {
        // A fresh map of size 10 with one key, marked downloaded, whose path is /music/ followed
        // by the key.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(downloadedKey, "/music/" + downloadedKey);
        cache.setDownloaded(downloadedKey, true);
        // Mode 0 is MODE_PRIVATE, which overwrites any earlier file of that name.
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            cache.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        try (InputStream in = app.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void saveCache_writesTheFile_onlyIfChangedWhenAsked() throws Exception {
        // A DOWNLOADING entry with progress 30 must keep both its status and its progress through
        // a save.
        service.setProgressAndStatus("k1", 30, CacheItem.Status.DOWNLOADING);

        start("SAVE_CACHE", "save.json");
        // SAVE_CACHE only queues an AudioCacheSaver; the file is written when the saver runs.
        runNext(AudioCacheSaver.class);

        assertEquals("save.json", broadcasts.last(AC + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem saved = readCacheFile("save.json").getItem("k1");
        assertEquals(CacheItem.Status.DOWNLOADING, saved.status);
        assertEquals(30, saved.progress);

        // With ONLY_IF_CHANGED and nothing changed since the last save, no saver is started.
        Intent onlyIfChanged = new Intent(AC + "action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "save.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // A new start id for a separate start command.
        controller.withIntent(onlyIfChanged).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // The pause separates the next change in time from the previous save, before the next
        // only-if-changed request.
        Thread.sleep(2);
        service.setStatus("k2", CacheItem.Status.READY);
        controller.withIntent(onlyIfChanged).startCommand(0, 3);
        runNext(AudioCacheSaver.class);
        // This time a saver runs and the new key k2 reaches the file.
        assertTrue(readCacheFile("save.json").contains("k2"));
    }

    @Test
    public void loadCache_ofTheCurrentFile_selectsItWithWhatItHeld() throws IOException {
        // Registered and selected first, so the file being loaded is the current cache's.
        AudioCacheService.registerCache("load.json", new AudioCacheMap(10, null));
        bound().selectCache("load.json", false);
        // An entry held only in memory, to show that loading keeps it alongside what the file
        // holds.
        service.setStatus("k-memory", CacheItem.Status.QUEUED);
        writeCacheFile("load.json", "k-file");

        start("LOAD_CACHE", "load.json");
        runNext(AudioCacheLoader.class);

        assertEquals("load.json", broadcasts.last(AC + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded("k-file"));
        assertEquals("/music/k-file", service.getFilePath("k-file"));
        assertTrue(service.hasItem("k-memory"));
    }

    @Test
    public void loadCache_ofAMissingOrUnreadableFile_givesError() throws IOException {
        AudioCacheService.registerCache("broken.json", new AudioCacheMap(10, null));
        bound().selectCache("broken.json", false);

        // No broken.json exists yet, so the first load reports ERROR only.
        start("LOAD_CACHE", "broken.json");
        runNext(AudioCacheLoader.class);
        assertEquals(Collections.singletonList(AC + "broadcast.ERROR"), broadcasts.actions());

        // Now the file exists but cannot be parsed, which also ends in ERROR.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a cache".getBytes());
        }
        start("LOAD_CACHE", "broken.json");
        runNext(AudioCacheLoader.class);
        // Two actions in all means the second load added exactly one.
        assertEquals(2, broadcasts.actions().size());
        assertEquals(AC + "broadcast.ERROR", broadcasts.actions().get(1));
    }

    @Test
    public void loadCache_ofAnotherFile_isRegisteredButNotSelected() throws IOException {
        // This file is not the current cache's.
        writeCacheFile("another.json", "k-other");

        start("LOAD_CACHE", "another.json");
        runNext(AudioCacheLoader.class);

        // Loading registers the map under its filename without selecting it, so the current cache
        // lacks the key and no LOADED broadcast is sent.
        assertTrue(AudioCacheService.getCache("another.json").isDownloaded("k-other"));
        assertFalse(service.hasItem("k-other"));
        assertFalse(broadcasts.actions().contains(AC + "broadcast.LOADED"));
    }

    @Test
    public void selectCache_mergesARegisteredCacheOrLoadsANewOne() {
        AudioCacheService cache = bound();
        // k-old is put in the current cache before the switch.
        cache.setStatus("k-old", CacheItem.Status.READY);
        AudioCacheMap registered = new AudioCacheMap(10, null);
        registered.setStatus("k-registered", CacheItem.Status.READY);
        AudioCacheService.registerCache("select.json", registered);

        // With true, the current entries are merged into the registered map, and that map itself
        // becomes the current cache.
        cache.selectCache("select.json", true);
        assertSame(registered, cache.currentCache);
        assertTrue(cache.hasItem("k-old"));

        // With false, an unregistered filename gets a new map that is registered and selected, and
        // a loader is started to fill it from the file.
        cache.selectCache("select-new.json", false);
        // k-registered belonged to the previous map and is not carried over.
        assertFalse(cache.hasItem("k-registered"));
        assertSame(cache.currentCache, AudioCacheService.getCache("select-new.json"));
        Intent loader = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
        assertEquals("select-new.json", loader.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeAndDeleteLoad_takesInTheCurrentCacheAndDeletesTheFile() throws Exception {
        AudioCacheService.registerCache("merge-current.json", new AudioCacheMap(10, null));
        bound().selectCache("merge-current.json", false);
        service.setStatus("k-current", CacheItem.Status.READY);
        writeCacheFile("merge-old.json", "k-old");

        // The loader is started straight from a test intent with MERGE_AND_DELETE set, not through
        // LOAD_CACHE.
        Intent load = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merge-old.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        File file = app.getFileStreamPath("merge-old.json");
        // The file disappears only after handleIntent returns, so the test idles until it is gone.
        Broadcasts.idleUntil(() -> !file.exists());

        assertFalse(file.exists());
        assertTrue(service.isDownloaded("k-old"));
        assertTrue(service.hasItem("k-current"));
        // The current cache stays selected, nothing is registered under the old name, and a
        // notfound_ flag for that name is set in the service's preferences.
        assertSame(service.currentCache, AudioCacheService.getCache("merge-current.json"));
        assertNull(AudioCacheService.getCache("merge-old.json"));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_merge-old.json", false));
        assertEquals("merge-old.json", broadcasts.last(AC + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFile_isRecordedThere() throws IOException {
        // A DOWNLOADED broadcast with the default category, whose AUDIO_CACHE_FILENAME names a
        // cache file other than the current one.
        Intent downloaded = new Intent("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", "k-elsewhere")
                .putExtra(EXTRA + "TO_PATH", "/music/elsewhere.mp3")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.json");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        Broadcasts.idle();

        // The service hands the record to an AudioCacheUpdater, which writes it into
        // elsewhere.json.
        runNext(AudioCacheUpdater.class);

        assertEquals("k-elsewhere", broadcasts.last("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED")
                .getStringExtra(EXTRA + "KEY"));
        // The service also broadcasts its own DOWNLOADED with the path.
        assertEquals("/music/elsewhere.mp3",
                broadcasts.last(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap elsewhere = readCacheFile("elsewhere.json");
        assertTrue(elsewhere.isDownloaded("k-elsewhere"));
        assertEquals("/music/elsewhere.mp3", elsewhere.getFilePath("k-elsewhere"));
        // Only the other file gets the entry, not the current cache.
        assertFalse(service.hasItem("k-elsewhere"));
    }

    @Test
    public void boundInterface_changesEntriesAndBroadcastsStatus() {
        // The bound service is used through AudioCacheInterface.
        AudioCacheInterface cache = bound();

        cache.setProgressAndStatus("k", 40, CacheItem.Status.DOWNLOADING);
        // A status change broadcasts STATUS_CHANGE, with the key in FILE and the enum name in
        // STATUS.
        Intent change = broadcasts.last(AC + "broadcast.STATUS_CHANGE");
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));

        // setProgress changes only the progress, and markDownloaded sets the flag that
        // isDownloaded reads.
        cache.setProgress("k", 60);
        cache.markDownloaded("k", true);
        assertEquals(60, cache.getItem("k").progress);
        assertTrue(cache.isDownloaded("k"));
        assertFalse(cache.hasItem("k-unknown"));
    }

    @Test
    public void cacheOverItsSize_deletesTheLeastRecentlyUsedFile() throws IOException {
        // A real file inside the cache directory, so the eviction has something to delete.
        File file = new File(service.getCacheDirectory(), "oldest.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // k-oldest is recorded first, which makes it the least recently used entry.
        service.currentCache.setFilePath("k-oldest", file.getPath());
        service.markDownloaded("k-oldest", true);

        // defaultCacheSize further keys put the cache one entry over its size, which evicts
        // k-oldest.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("k" + i, CacheItem.Status.READY);
        }

        // The eviction broadcasts DELETED with the key and path, removes the file and drops the
        // entry.
        Intent deleted = broadcasts.last(AC + "broadcast.DELETED");
        assertEquals("k-oldest", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasItem("k-oldest"));
    }
}

/*
 * Runs AudioCacheService under Robolectric against an in-process HTTP server on a loopback port
 * that the system picks. The server's four paths serve full audio, an HTML body, a 404, and a
 * download that stalls halfway. Each test sends the service a start command, then takes the
 * FileDownloader intent the service queued and runs it by hand, so the download happens exactly
 * when the test chooses. A Broadcasts recorder collects the listed broadcasts, and the tests check
 * them together with the item status, the file on disk and the downloaded flag. Two latches,
 * shared between the server thread and the test, coordinate the stalled download.
 */
package com.ixrerio.hassouneh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads and deletions through AudioCacheService, with a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Prefixes for the cache's actions, broadcasts and extras; every action and extra name in the
     * tests is built by appending to them.
     */
    private static final String AC = "com.example.audioapp.AudioCache.";
    private static final String EXTRA = "com.example.audioapp.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled with 7 in setUp so the saved file can be compared byte for byte; the slow path splits
     * it into two 10000-byte halves.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Counted down by the slow handler once the first half is flushed, so the test knows the
     * transfer is midway.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds the slow handler between the two halves; tearDown counts it down as well, so a handler
     * still waiting is let go.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(audio, (byte) 7);
        // Port 0 lets the system pick a free port, and base is then built from the bound address
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the body, so the client sees a complete 200 response.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 status with a non-audio content type, so this path fails on the type and not
            // on the status.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes());
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // sends half the file, then waits until the test lets it go on
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, audio.length / 2);
                out.flush();
                firstPartSent.countDown();
                // The wait is bounded, so the handler finishes writing even if nobody releases it.
                release.await(5, TimeUnit.SECONDS);
                out.write(audio, audio.length / 2, audio.length / 2);
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Makes StorageUtils.isAvailable return true for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Records the cache's own broadcasts plus the downloader's progress, error and cancel
        // broadcasts; tests read back the list of actions and the last intent for each one.
        broadcasts = new Broadcasts(AC + "broadcast.DOWNLOADED", AC + "broadcast.ALREADY_IN_CACHE",
                AC + "broadcast.ERROR", AC + "broadcast.DELETED",
                "com.example.audioapp.FileDownloader.broadcast.DOWNLOADING",
                "com.example.audioapp.FileDownloader.broadcast.ERROR",
                "com.example.audioapp.FileDownloader.broadcast.CANCELLED");
        // create() runs onCreate only, and each test then issues its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Freed before the server stops, so a /slow.mp3 handler that is still waiting can finish.
        release.countDown();
        server.stop(0);
        controller.destroy();
    }

    private void start(String action, String path) {
        // The cache key is the full URL, base plus path, and later lookups pass the same string.
        start(new Intent(AC + "action." + action).putExtra(EXTRA + "FROM_URI", base + path));
    }

    private void start(Intent intent) {
        // Delivers the intent through onStartCommand with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The FileDownloader that the service started, as Android would create it.
     */
    private IntentServiceController<FileDownloader> downloader() {
        // Robolectric records startService calls instead of running them; this takes the next
        // pending one and checks that it targets FileDownloader.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // create() does not handle the intent, so each caller chooses to run handleIntent inline
        // or on its own thread.
        return Robolectric.buildIntentService(FileDownloader.class, request).create();
    }

    /**
     * Runs a whole download on this thread: the start command, then the downloader handled inline,
     * then Broadcasts.idle() before any state is read. Returns the cache's path for the URL.
     */
    private String download(String path) {
        start("DOWNLOAD", path);
        downloader().handleIntent();
        Broadcasts.idle();
        return service.getFilePath(base + path);
    }

    @Test
    public void download_fetchesTheFileAndSavesTheCache() throws IOException {
        // A registered and selected cache is in place before the download; after it, an
        // AudioCacheSaver start is expected.
        AudioCacheService.registerCache("downloads.json", new AudioCacheMap(10, null));
        service.selectCache("downloads.json", false);
        Intent play = new Intent("play");
        String key = base + "/song.mp3";
        // The autoplay extras carry an immutable PendingIntent for a broadcast with action play,
        // which must be fired once the file is downloaded.
        start(new Intent(AC + "action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));

        // Before the downloader runs, the service is in the foreground and the item is QUEUED,
        // with a path that already lies inside the cache directory.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(CacheItem.Status.QUEUED, service.getItem(key).status);
        String path = service.getFilePath(key);
        assertEquals(service.getCacheDirectory(), new File(path).getParent());

        // Handled inline, so every assertion below sees the finished download.
        downloader().handleIntent();

        // Exactly one progress broadcast is expected, then DOWNLOADED; play is not among the
        // recorder's actions, so it is checked separately through the application shadow.
        assertEquals(Arrays.asList("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING",
                AC + "broadcast.DOWNLOADED"), broadcasts.actions());
        assertEquals(path, broadcasts.last(AC + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A successful download also starts a saver and takes the service out of the foreground.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void download_ofADownloadedKey_isAlreadyInCache() {
        download("/song.mp3");

        // A second request for a URL that is already downloaded.
        start("DOWNLOAD", "/song.mp3");

        assertEquals(base + "/song.mp3", broadcasts.last(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // The item goes back to READY instead of QUEUED, and no downloader is started.
        assertEquals(CacheItem.Status.READY, service.getItem(base + "/song.mp3").status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void download_ofAnHttpErrorOrARefusedType_endsInError() {
        // Both paths must fail the same way: a 404, and a 200 whose content type is text/html.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String file = download(path);

            String message = broadcasts.last("com.example.audioapp.FileDownloader.broadcast.ERROR")
                    .getStringExtra(EXTRA + "ERROR_MESSAGE");
            // The service passes the downloader's message through unchanged and names the URL in
            // FILE.
            assertEquals(message, broadcasts.last(AC + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(base + path, broadcasts.last(AC + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + path).status);
            assertFalse(service.isDownloaded(base + path));
            // No file is left at the path the cache assigned.
            assertFalse(new File(file).exists());
        }
    }

    @Test
    public void download_stoppedMidway_endsInCancelled() throws Exception {
        start("DOWNLOAD", "/slow.mp3");
        // Created but not handled here, so that onHandleIntent can run on a separate worker
        // thread.
        IntentServiceController<FileDownloader> downloader = downloader();
        // the download runs on its worker thread while the service is stopped on this one
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(downloader.getIntent()));
        worker.start();
        // Waits until half the body has been sent, so the stop lands mid-transfer.
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));

        // The downloader is destroyed while its worker is blocked mid-read; release then lets the
        // server finish so that the read returns.
        downloader.destroy();
        release.countDown();
        // The join is bounded, so a hung worker cannot stall the suite.
        worker.join(5000);

        // Only the presence of CANCELLED is checked, not the full broadcast order.
        assertTrue(broadcasts.actions().contains("com.example.audioapp.FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(base + "/slow.mp3").status);
        // The partial file is removed.
        assertFalse(new File(service.getFilePath(base + "/slow.mp3")).exists());
    }

    @Test
    public void delete_removesTheFile() throws InterruptedException {
        String path = download("/song.mp3");

        start("DELETE", "/song.mp3");
        // The deletion finishes asynchronously, so the test idles until the DELETED broadcast
        // appears instead of idling once.
        Broadcasts.idleUntil(() -> broadcasts.actions().contains(AC + "broadcast.DELETED"));

        assertEquals(path, broadcasts.last(AC + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(base + "/song.mp3"));
        // The entry stays as READY; only the file and the downloaded flag are gone.
        assertEquals(CacheItem.Status.READY, service.getItem(base + "/song.mp3").status);
    }

    @Test
    public void delete_thatFails_broadcastsTheError() throws InterruptedException {
        // a directory that holds a file cannot be deleted
        File directory = new File(service.getCacheDirectory(), "full");
        // mkdirs creates both the directory and its child, so deleting the directory later fails.
        assertTrue(new File(directory, "inside").mkdirs());
        String key = base + "/full";
        // Points the key at the non-empty directory and marks it downloaded without any download.
        service.currentCache.setFilePath(key, directory.getPath());
        service.markDownloaded(key, true);

        start("DELETE", "/full");
        Broadcasts.idleUntil(() -> broadcasts.actions().contains(AC + "broadcast.ERROR"));

        // The error carries the app's formatted message with the path, and the key stays
        // downloaded.
        assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()),
                broadcasts.last(AC + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(key));
    }
}

/*
 * Handles one download at a time on the IntentService worker thread. It opens the URL, rejects
 * HTTP error codes and listed MIME types, streams the body into the target file and sends progress
 * at most every 250 ms. Every broadcast repeats the request's FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME so receivers can match it to a cache entry. onDestroy sets the flag that
 * the copy loop checks between reads, and a partial file is deleted on cancel or IO failure.
 */
package com.ixrerio.hassouneh;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time off the main thread, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED (when the service is
 * stopped mid-download).
 */
public class FileDownloader extends IntentService {
    /**
     * The prefix of every extra name that is read or written here.
     */
    private static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * Minimum gap, in uptime milliseconds, between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Set by onDestroy on the main thread and checked by the copy loop on the worker.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Sent before connecting, so receivers learn of the request even if the connection then
        // fails.
        send(reply("DOWNLOADING", request));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI"))
                    .openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request, so an unreachable host fails here with
            // IOException and goes to the catch below.
            int code = connection.getResponseCode();
            // Codes of 400 and above end the request before the file is opened, so no file is
            // created or truncated.
            if (code >= 400) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // "text/html; charset=utf-8" is refused as text/html
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The refused list is compared with the lower-cased type stripped of its parameters,
            // so its entries must be lower case to match.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable MIME type " + type);
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that becomes 0, so
            // receivers then see TOTAL_BYTES of 0.
            long totalBytes = Math.max(0, connection.getContentLength());
            // lastProgressTime starts at 0, so the first chunk reports as soon as uptime is past
            // the interval.
            long progressBytes = 0, lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is tested before each read, so a cancel takes effect only after the
                // current read returns; a blocked read is not cut short.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.uptimeMillis();
                    // Example: chunks at 1000, 1100 and 1260 ms report at 1000 and 1260 only. The
                    // last chunk may not report, so the final PROGRESS can be below the total.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        send(reply("PROGRESS", request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // The streams are closed by this point, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                send(reply("CANCELLED", request));
            } else {
                // AUTOPLAY and its PendingIntent are passed on from the request, and only with
                // DOWNLOADED.
                send(reply("DOWNLOADED", request)
                        .putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT",
                                (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
            }
        } catch (IOException e) {
            // Any IO failure removes the file, including one during connecting, when the file may
            // not exist yet.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        send(reply("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * The broadcast of that name for the request, carrying its FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private static Intent reply(String name, Intent request) {
        Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An extra that is missing from the request is put as null.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

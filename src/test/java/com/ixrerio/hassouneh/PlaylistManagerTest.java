/*
 * Drives PlaylistManager's LOAD, SAVE, EXPAND and CANCEL actions on the test thread and checks
 * what each leaves behind. That means the status readStatus returns, the broadcast it sends, and
 * the loaded playlist it shares with AudioService. Tests call the worker's handling directly
 * instead of starting the service, so each action has finished when the call returns. setUp
 * records the five result broadcasts on a fresh manager and clears the loaded playlist, which
 * lives in static state and would otherwise carry over between tests. The cancel test calls
 * onStartCommand and onHandleIntent itself to put CANCEL ahead of the job it stops.
 */
package com.ixrerio.hassouneh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action strings are this prefix plus "action." and a name; broadcasts use "broadcast." in the
     * same way.
     */
    private static final String PM = PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this string followed by the extra's name.
     */
    private static final String EXTRA = "com.example.audioapp.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        broadcasts = new Broadcasts(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");
        PlaylistManager.setLoadedPlaylist(null);
    }

    private Intent intent(String action) {
        // An explicit intent to PlaylistManager with no data Uri.
        return new Intent(PM + "action." + action, null, app,
                PlaylistManager.class);
    }

    private IntentServiceController<PlaylistManager> manager(Intent intent) {
        // create() only runs onCreate; the intent is handled later by handleIntent, or by calling
        // onHandleIntent.
        return Robolectric.buildIntentService(PlaylistManager.class, intent).create();
    }

    /**
     * The worker's part of an Intent to the manager, run on this thread.
     */
    private void handle(Intent intent) {
        manager(intent).handleIntent();
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(app);
    }

    private void saveOneTrackPlaylist(String filename) {
        // One track built from parallel arrays of file, title, description and type.
        Playlist playlist = new Playlist.PlaylistExpander("mix", "My mix")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"})
                .build();
        playlist.author = "me";
        // SAVE writes whatever playlist is loaded, so one is set for the call and cleared after,
        // leaving the test with nothing loaded.
        PlaylistManager.setLoadedPlaylist(playlist);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
        PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void load_ofASavedFile_isFresh() {
        saveOneTrackPlaylist("mix.json");

        handle(PlaylistManager.createLoadIntent(app, "mix.json"));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("mix", broadcasts.last(PM + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        // A successful load also hands the very same object to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals("My mix", loaded.title);
        assertEquals("me", loaded.author);
        assertEquals("A", loaded.tracks.get(0).title);
        assertEquals("audio", loaded.tracks.get(0).type);
    }

    @Test
    public void load_ofAMissingOldOrUnnamedFile_isNotLoaded() throws InterruptedException {
        // No file by that name gives NOT_FOUND, reported as a status name on PLAYLIST_NOT_LOADED.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", broadcasts.last(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        saveOneTrackPlaylist("old.json");
        // The 20 ms sleep makes the file older than the 5 ms maximum age passed next, so the load
        // reports STALE.
        Thread.sleep(20);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", broadcasts.last(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is a load error, broadcast on ERROR rather than PLAYLIST_NOT_LOADED,
        // and nothing is loaded.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", broadcasts.last(PM + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void load_ofUnparseableContent_staysLoading() throws Exception {
        // Mode 0 is MODE_PRIVATE: plain text written into the app's own files directory, where
        // LOAD looks.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }

        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));

        // Unparseable content sends no error: the status stays LOADING and isLoading still reports
        // true.
        assertEquals("LOADING", broadcasts.last(PM + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertTrue(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isSaving(app));
    }

    @Test
    public void expand_buildsTracksFromTheArraysAndSaves() {
        saveOneTrackPlaylist("mix.json");
        handle(PlaylistManager.createLoadIntent(app, "mix.json"));

        // The resource arrays supply the track fields. FILENAME with SAVE_AFTER_EXPANDING makes
        // the expand save its result too.
        handle(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("mix", broadcasts.last(PM + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
        assertEquals("expanded.json", broadcasts.last(PM + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Reloading the saved file shows it holds the expanded tracks and keeps the author from
        // before.
        handle(PlaylistManager.createLoadIntent(app, "expanded.json"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("me", loaded.author);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), titles(loaded.tracks));
    }

    private static String[] titles(List<Playlist.Track> tracks) {
        // Track titles in list order, for comparison with the resource array.
        return tracks.stream().map(track -> track.title).toArray(String[]::new);
    }

    @Test
    public void expandOrSave_withNothingLoaded_fails() {
        // With nothing loaded and no extras, EXPAND ends in ERROR_EXPANDING.
        handle(intent("EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Exactly two broadcasts were sent, both ERROR.
        assertEquals(Arrays.asList(PM + "broadcast.ERROR", PM + "broadcast.ERROR"), broadcasts.actions());
        // A failed save leaves no file behind.
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    /**
     * CANCEL reaches onStartCommand on the main thread while the worker would be running the job.
     */
    @Test
    public void cancel_stopsALoadOrAnExpand() {
        saveOneTrackPlaylist("mix.json");
        Intent cancel = intent("CANCEL");

        // get() returns the service without handling any intent.
        PlaylistManager loading = manager(cancel).get();
        loading.onStartCommand(cancel, 0, 1);
        // The CANCEL sent first makes this load end as CANCELLED_LOADING, with nothing loaded.
        loading.onHandleIntent(PlaylistManager.createLoadIntent(app, "mix.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertNull(PlaylistManager.getLoadedPlaylist());

        // A loaded playlist is set so the expand has something to work on, and a new service
        // instance gets its own CANCEL.
        PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("mix", "My mix").build());
        PlaylistManager expanding = manager(cancel).get();
        expanding.onStartCommand(cancel, 0, 1);
        expanding.onHandleIntent(intent("EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The ERROR broadcast from a cancelled expand carries the loaded playlist's id.
        assertEquals("mix", broadcasts.last(PM + "broadcast.ERROR").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}

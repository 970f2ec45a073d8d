/*
 * Runs playlist jobs one after another on the IntentService worker thread. LOAD reads a saved
 * playlist and checks its age. EXPAND builds a playlist from the loaded one's metadata plus tracks
 * from four string-array resources, and may save it. SAVE writes the loaded playlist. The loaded
 * playlist lives in a static field shared with callers, and AudioService is told of each new one.
 * Each job reports through a local broadcast under the action prefix and stores its status in
 * SharedPreferences. CANCEL is handled in onStartCommand, which marks the running loader or
 * expander cancelled so the job stops at its next check.
 */
package com.ixrerio.hassouneh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. Status is also
 * written to SharedPreferences so the static helpers can read it from any ContextWrapper.
 */
public class PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives this service instance and is shared with
     * getLoadedPlaylist/setLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy change loader and expander state on the main
     * thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by each EXPAND job and kept afterwards, so CANCEL and onDestroy may act on an expander
     * whose job has already ended.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Local broadcasts reach only receivers in this process.
     */
    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Every action, every broadcast action and the preferences file name start with this prefix.
     * It ends with a dot, which readStatus and saveStatus cut off.
     */
    public static String getActionPrefix() {
        return "com.example.audioapp." + "Audioplayer_1592634530_8cdba9bb4c" + ".PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String asset) {
        // An explicit intent for this service, so startService delivers it here; the filename
        // extra names the private file to read.
        final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, PlaylistManager.class);
        loadIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", asset);
        loadIntent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Call this before broadcastError or the NOT_LOADED broadcast, because both read the current
     * status name.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The field serves this instance's broadcasts, and the saved copy serves readStatus in
        // other components.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the name of the status current when the error is sent.
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. When
     * the loader is cancelled or FAILED, status is not changed here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for every load, starting in PENDING, so a CANCEL can reach the load in
        // progress through this field.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errStatus = null;
            try {
                // Taken before the load, so file age is measured from when the load started.
                long currentTimeMillis = System.currentTimeMillis();

                // For a missing file, load sets FAILED and throws FileNotFoundException; the catch
                // below turns that into NOT_FOUND.
                loader.load(this, filename);

                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    // cancelled
                } else {
                    long fileAgeMillis = currentTimeMillis - loader.timestamp;
                    // A negative age means the timestamp is in the future. Example: with a
                    // 86,400,000 ms limit, a file saved 90,000,000 ms earlier is STALE.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        errStatus = PlaylistStatus.STALE;
                    } else {
                        // Built only here, after load has reached LOADED, because the Playlist
                        // constructor reads the loader's parsed JSON.
                        playlist = new Playlist(loader, this, (byte) 0);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errStatus != null) {
                updateStatus(errStatus);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field and stays PENDING throughout, because save
            // never sets its state; onDestroy relies on the status being SAVING to leave it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    // Reached only when save returns normally, so PLAYLIST_SAVED means the file
                    // was written.
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        }
        // Covers both a skipped save and an IOException from the write; either way one ERROR
        // broadcast goes out with the filename, which may be null.
        if (! success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // handles load, expand and save intents
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so preference readers see it
                // even for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one
                // day). createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist has already stored FRESH or an error status when it could; the
                    // branches below only choose which broadcast to send.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A playlist that finished loading
                    // is still reported as cancelled and is not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist see
                        // it.
                        loadedPlaylist = playlist;
                        bIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        bIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(bIntent);
                    } else {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING. It
                        // stays LOADING if the loader failed or was cancelled.
                        bIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
                        bIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(bIntent);
                    }
                } else {
                    // A missing or empty filename skips loading altogether.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Read once, so the rest of the job works from this reference even if
                // setLoadedPlaylist changes the field meanwhile.
                Playlist orig = loadedPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                // Each of these four ids is passed to getStringArray, so the EXPAND intent must
                // carry all of them.
                int fileRes = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleRes = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descRes = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeRes = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                // An empty filename never triggers a save. A null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // With no playlist loaded, the job ends in ERROR_EXPANDING without reading
                // resources or saving.
                if (orig == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = orig.id;
                    // A CANCEL that has already arrived stops the job before any resources are
                    // read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orig.id);
                        return;
                    } else if (orig != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the original id and title and copies the
                            // remaining metadata below.
                            expander = new Playlist.PlaylistExpander(orig.id, orig.title);
                            if (expander != null) {
                                String[] assetNames = res.getStringArray(fileRes);
                                String[] titles = res.getStringArray(titleRes);
                                String[] descriptions = res.getStringArray(descRes);
                                String[] trackTypes = res.getStringArray(trackTypeRes);
                                expander.description = orig.description;
                                expander.artwork = orig.artwork;
                                expander.author = orig.author;
                                expander.metadata = orig.metadata;
                                // The expanded playlist holds only the tracks from the four
                                // arrays; orig's tracks are not copied. build returns null if a
                                // cancel arrived during addTracks.
                                expanded = expander.addTracks(assetNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Checked before expanded: a cancel during addTracks leaves expanded null, and
                // this branch reports it as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent bIntent = new Intent();
                    bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers get the expanded playlist from
                    // getLoadedPlaylist.
                    loadedPlaylist = expanded;
                    bIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(bIntent);
                    // Saving happens after the EXPANDED broadcast, so status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // Reached when no expanded playlist was built and no cancel was seen, for
                    // example when getResources returned null.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is stored here and then again inside savePlaylist when the save goes
                // ahead.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is loaded at this moment. If none is loaded, the result
                // is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is queued, so the broadcaster is ready
        // for every job.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because the worker would only reach a
            // queued CANCEL after the current job ends. Changing loader and expander state signals
            // the running job.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Never reset, so every later job that this instance handles reports as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats its own cancel checks; the running
                // job sees the flags set above.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // cancel any pending load/expand ops
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            // Reached only when no save is running. A saving loader stays PENDING because save
            // never sets its state, so the status check is what spares it.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // cancel() changes the state that addTracks and build check, so a running expand stops
            // before its next track.
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE work from, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // static status helpers

    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoading and isSaving, this is true only for EXPANDING itself.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving because an expand may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot. saveStatus must
        // use the same name.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf requires the stored string to be an exact PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Callers always pass the key "STATUS", which is the only key readStatus reads.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value right away.
                editor.commit();
            }
        }
    }
}

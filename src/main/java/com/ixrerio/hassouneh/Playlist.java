/*
 * Holds a playlist's metadata and track list as public fields. PlaylistLoader reads a saved file
 * into parsed JSON, which the package-private constructor then turns into a Playlist; a loader
 * built around a playlist writes it back with a save timestamp. PlaylistExpander collects tracks
 * from parallel arrays and builds a new Playlist. Both helpers keep a volatile state that another
 * thread may set to CANCELLED, and they check it between steps.
 */
package com.ixrerio.hassouneh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON object in the app's
 * private files; PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    public static class Track {
        /**
         * The fields are final, so a track cannot change once it is made, and the same Track
         * objects can be shared between playlists.
         */
        public final String assetName, title, description, type;

        public Track(String assetName, String title, String description, String type) {
            this.assetName = assetName;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id, title, description, artwork, author, metadata;
    /**
     * The reference is final but the list is mutable; the constructors and the expander fill it.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by PlaylistExpander.build, which sets the remaining fields afterwards.
     */
    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that the loader read. The context and the flags are not read.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // json is set only when load ends in LOADED, so this constructor must run after a
        // successful load.
        JSONObject json = loader.json;
        // save leaves out fields that were null, so optString with a null fallback brings them
        // back as null.
        id = json.optString("id", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        author = json.optString("author", null);
        metadata = json.optString("metadata", null);
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array gives an empty track list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("assetName", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
    }

    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, LOADED, CANCELLED, FAILED
        }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * the worker.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file that was loaded had been saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by load and read by the Playlist constructor.
         */
        private JSONObject json;
        /**
         * Set only by the saving constructor. save needs it; load never uses it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name. Content that cannot be parsed leaves the
         * state FAILED; a cancelled load stops before parsing.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                text = scanner.hasNext() ? scanner.next() : "";
            } catch (IOException e) {
                // A missing file is also an IOException here: the state becomes FAILED and the
                // FileNotFoundException goes on to the caller.
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel that arrived during the read stops here, leaving json null and the state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A file without a timestamp field fails as a whole and ends in FAILED.
                timestamp = json.getLong("timestamp");
                state = LoadState.LOADED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist to the app's private file of that name, stamped with the time of
         * saving.
         */
        public void save(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("assetName", track.assetName)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // The timestamp is the time of this write, so a loader measures age from the last
                // save. put leaves out fields that are null.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("metadata", playlist.metadata)
                        .put("tracks", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, BUILT, CANCELLED
        }

        /**
         * Volatile so that addTracks and build on the worker see a cancel made on the main thread.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description, artwork, author, metadata;
        private final String id, title;
        /**
         * Kept across calls, so each addTracks batch is appended after the previous one.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per asset name, taking its title, description and type from the same
         * index of the other arrays.
         */
        public PlaylistExpander addTracks(String[] assetNames, String[] titles,
                                          String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays CANCELLED rather than going back to RUNNING.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // assetNames sets the count, so each other array must be at least as long or indexing
            // it throws. Cancel is checked before every track: with three names and a cancel after
            // the first, one track is added and build then returns null.
            for (int i = 0; i < assetNames.length && !isCancelled(); i++) {
                tracks.add(new Track(assetNames[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The playlist with the tracks added, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.metadata = metadata;
            // addAll copies the references into the playlist's own list, so later addTracks calls
            // do not change the built playlist.
            playlist.tracks.addAll(tracks);
            state = ExpandState.BUILT;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}

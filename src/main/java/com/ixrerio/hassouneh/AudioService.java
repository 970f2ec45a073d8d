/*
 * Keeps, in one static field, the playlist that PlaylistManager last loaded or expanded; both
 * handlers just replace it.
 */
package com.ixrerio.hassouneh;

/**
 * The player's side of the playlist manager: it keeps the playlist it was last told of. Playing
 * it is not part of this module.
 */
public class AudioService {
    /**
     * Volatile because PlaylistManager sets it from its worker thread.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

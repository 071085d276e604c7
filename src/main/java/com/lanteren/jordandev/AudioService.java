/*
 * Both hand-off methods replace the same static field, so the later call wins.
 */
package com.lanteren.jordandev;

/**
 * The player's side of the playlist service: it only keeps the playlist handed over, which the
 * player plays. The player itself is not part of this project.
 */
public class AudioService {
    /**
     * volatile so a write from the PlaylistManager worker thread is seen by other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

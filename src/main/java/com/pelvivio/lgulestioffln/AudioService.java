package com.pelvivio.lgulestioffln;

/**
 * Audio playback's side of the playlists: keeps the playlist that playback uses. The player
 * itself is not part of this code.
 */
final class AudioService {

    /**
     * The playlist audio playback uses.
     */
    static volatile Playlist playlist;

    /**
     * Loaded and expanded playlists alike replace the current one. The field is volatile, so other
     * threads see the latest one.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

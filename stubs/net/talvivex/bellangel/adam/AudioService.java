package net.talvivex.bellangel.adam;

import android.util.Log;

/**
 * Stand-in for the app's audio player service, which is not part of this code. It only offers the
 * two hooks that the playlist manager calls, and logs the playlist each one hears of.
 */
public class AudioService {
    private static final String TAG = "AudioService";

    static void onPlaylistLoaded(Playlist playlist) {
        Log.i(TAG, "Playlist loaded: " + playlist.id + " " + playlist.title);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        Log.i(TAG, "Playlist expanded: " + playlist.id + " " + playlist.title + ", " + playlist.tracks.size() + " tracks");
    }
}

/*
 * Holds an immutable playlist and two helpers that produce one. PlaylistLoader parses a JSON file
 * in the app's files folder into a Playlist, and writes one back stamped with the save time.
 * PlaylistExpander collects tracks from parallel string arrays and builds a Playlist from the
 * settings set on it. Both keep a volatile state that another thread may set to CANCELLED. The
 * loader then skips reading, or keeps CANCELLED instead of DONE or ERROR; the expander stops
 * adding tracks and builds nothing.
 */
package net.talvivex.bellangel.adam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist with its settings and tracks. PlaylistLoader reads and writes it as a file of the
 * app's files folder; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    /**
     * All fields are final and tracks is an unmodifiable copy, so a built playlist never changes
     * after construction.
     */
    final String id;
    final String title;
    final int position;
    final boolean repeat;
    final boolean shuffle;
    final boolean autoPlay;
    final List<Track> tracks;

    /**
     * One track as four plain strings; tracks from the expander never hold null, while tracks from
     * a file hold whatever strings the file gave.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, int position, boolean repeat, boolean shuffle, boolean autoPlay, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.position = position;
        this.repeat = repeat;
        this.shuffle = shuffle;
        this.autoPlay = autoPlay;
        // The list is copied, so later additions to the expander's or the caller's list do not
        // reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** The playlist that the loader read. */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // The loader must hold a playlist, either from a load that parsed every field or from the
        // saving constructor; otherwise loader.playlist is null and this throws
        // NullPointerException.
        this(loader.playlist.id, loader.playlist.title, loader.playlist.position, loader.playlist.repeat,
                loader.playlist.shuffle, loader.playlist.autoPlay, loader.playlist.tracks);
    }

    /**
     * Loads a playlist file, or saves one with the current time as its timestamp.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * PlaylistManager sets CANCELLED from the main thread while load or save runs on its
         * worker thread, hence volatile.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: save sets it just before writing, and load reads it from
         * the file.
         */
        long timestamp;
        /**
         * Set by the saving constructor, or by a load whose parse reached the end; a failed parse
         * leaves it unchanged.
         */
        private Playlist playlist;

        /** For loading. */
        PlaylistLoader() {
        }

        /** For saving the given playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the file; a missing one throws FileNotFoundException, and content that can't be
         * parsed ends in ERROR. A cancel set from outside stays.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and stays CANCELLED.
            if (isCancelled()) return;
            state = LoadState.RUNNING;
            // The file is read fully before parsing. An IOException while opening or reading
            // leaves the state RUNNING and goes to the caller.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                List<Track> tracks = new ArrayList<>();
                // A missing or mistyped key throws JSONException, so a file lacking any one field
                // ends in ERROR with no new playlist.
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // timestamp is stored before the playlist fields are read, so it can change even
                // when the parse then fails on one of them.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("title"), json.getInt("position"),
                        json.getBoolean("repeat"), json.getBoolean("shuffle"), json.getBoolean("autoPlay"), tracks);
                // The cancel test keeps a CANCELLED set during the read from being overwritten
                // with DONE.
                if (!isCancelled()) state = LoadState.DONE;
            } catch (JSONException e) {
                if (!isCancelled()) state = LoadState.ERROR;
            }
        }

        void save(Context context, String filename) throws IOException {
            // Unlike load, save does not return on an earlier cancel; RUNNING replaces whatever
            // state was set before.
            state = LoadState.RUNNING;
            // Taken before writing, so the stored timestamp is the save time from which
            // loadPlaylist later measures age.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("position", playlist.position)
                        .put("repeat", playlist.repeat).put("shuffle", playlist.shuffle)
                        .put("autoPlay", playlist.autoPlay).put("tracks", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file, and the write goes ahead even if a cancel
            // arrived while the JSON was built.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // An IOException from opening or writing skips this and leaves the state RUNNING for
            // the caller to see.
            if (!isCancelled()) state = LoadState.DONE;
        }
    }

    /**
     * Builds a playlist from tracks given as string arrays, unless it is cancelled first.
     */
    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * cancel may be called from another thread while addTracks runs, hence volatile.
         */
        volatile ExpandState state = ExpandState.PENDING;
        /**
         * These settings are plain fields that the caller sets before build; they start as 0 and
         * false.
         */
        int position;
        boolean repeat;
        boolean shuffle;
        boolean autoPlay;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** Adds one track per file; a missing entry in a shorter array becomes "". */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING never replaces CANCELLED, so a cancel made before this call still makes
            // build return null.
            if (!isCancelled()) state = ExpandState.RUNNING;
            // The cancel test runs before each track, so a cancel stops the loop between tracks.
            // The count follows files, which must not be null: three files and two titles give
            // three tracks, the last with an empty title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            // Returns this so that build can be chained.
            return this;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            if (isCancelled()) return null;
            // After DONE, a later cancel changes the state but not the playlist already returned.
            state = ExpandState.DONE;
            return new Playlist(id, title, position, repeat, shuffle, autoPlay, tracks);
        }

        private static String entry(String[] values, int index) {
            // A null array and a null element also give an empty string.
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }
    }
}

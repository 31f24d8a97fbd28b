/*
 * Holds a playlist's fields and tracks, with two helpers that produce one: Loader parses or writes
 * the JSON file in the app's files folder, and Expander builds a playlist from parallel arrays.
 * Each helper tracks its progress in a volatile state that another thread may set to CANCELLED;
 * the work checks it between tracks and then leaves its result unset. A loaded Loader becomes a
 * Playlist through the public constructor.
 */
package com.pelvivio.lgulestioffln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its id, folder, title, description, subtitle, thumbnail and tracks. Playlist files
 * are JSON documents in the app's files folder, read and written by a Loader.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id = "";
    public String folder = "";
    public String title = "";
    public String description = "";
    public String subtitle = "";
    public String thumbnail = "";
    /**
     * Final, so the list object never changes; both helpers fill it after construction.
     */
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Used only by Loader and Expander, which set the fields themselves.
     */
    private Playlist() {
    }

    /**
     * The playlist a loader has read.
     */
    public Playlist(Loader loader, Context context) {
        // The loader's playlist must be set, by a finished load or the saving constructor; a
        // loader still PENDING or cancelled holds null here and throws NullPointerException. The
        // new list holds the same Track objects, which are immutable.
        id = loader.playlist.id;
        folder = loader.playlist.folder;
        title = loader.playlist.title;
        description = loader.playlist.description;
        subtitle = loader.playlist.subtitle;
        thumbnail = loader.playlist.thumbnail;
        tracks.addAll(loader.playlist.tracks);
    }

    /**
     * Reads a playlist file, or writes one.
     */
    public static class Loader {

        public enum State {
            PENDING,
            RUNNING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was saved.
         */
        public long timestamp;
        /**
         * Null until load finishes uncancelled, unless passed to the saving constructor.
         */
        private Playlist playlist;

        /**
         * A loader to load a playlist file.
         */
        public Loader() {
        }

        /**
         * A loader to save the given playlist.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Read the playlist file from the app's files folder; a cancelled loader stops reading.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts doesn't open the file; a missing file throws
            // FileNotFoundException from openFileInput.
            if (isCancelled()) return;
            state = State.RUNNING;
            String json;
            InputStream in = context.openFileInput(filename);
            try {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // The \A delimiter makes one token of the whole stream; an empty file gives an
                // empty string, which the JSON parser then rejects.
                json = scanner.hasNext() ? scanner.next() : "";
            } finally {
                in.close();
            }
            try {
                JSONObject object = new JSONObject(json);
                Playlist loaded = new Playlist();
                // Missing text fields become empty strings, while tracks and timestamp below are
                // required and throw when absent.
                loaded.id = object.optString("id");
                loaded.folder = object.optString("folder");
                loaded.title = object.optString("title");
                loaded.description = object.optString("description");
                loaded.subtitle = object.optString("subtitle");
                loaded.thumbnail = object.optString("thumbnail");
                JSONArray tracks = object.getJSONArray("tracks");
                // Checked between tracks so a cancel from another thread stops a long list early.
                for (int i = 0; (i < tracks.length()) && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
                }
                // After a cancel, timestamp and playlist keep their earlier values and state stays
                // CANCELLED.
                if (!isCancelled()) {
                    timestamp = object.getLong("timestamp");
                    playlist = loaded;
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                // Wrapped so callers deal with one exception type for both unreadable and
                // malformed files.
                throw new IOException(e);
            }
        }

        /**
         * Write the playlist to the file in the app's files folder, with the current time as its
         * timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // If writing fails below, state is left at SAVING.
            state = State.SAVING;
            // Set before the JSON is built, so the field and the saved document carry the same
            // value.
            timestamp = System.currentTimeMillis();
            byte[] json;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
                }
                json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                        .put("description", playlist.description).put("subtitle", playlist.subtitle).put("thumbnail", playlist.thumbnail)
                        .put("timestamp", timestamp).put("tracks", tracks).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json);
            } finally {
                out.close();
            }
            // Reached only after the stream has been written and closed.
            state = State.SAVED;
        }
    }

    /**
     * Makes a playlist of the given id and folder from tracks given as four arrays.
     */
    public static class Expander {

        public enum State {
            PENDING,
            RUNNING,
            CREATED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        public String title = "";
        public String description = "";
        public String subtitle = "";
        public String thumbnail = "";
        private final String id;
        private final String folder;
        /**
         * Empty defaults let create run without setTracks and produce a playlist with no tracks.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] trackTypes = {};

        public Expander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Keeps the arrays given, not copies, so changes made to them before create show up in the
         * playlist.
         */
        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return the new playlist, or null when the arrays' lengths differ or it was cancelled
         */
        public Playlist create() {
            // Arrays must be parallel: files of length 3 with titles of length 2 returns null and
            // leaves state unchanged, still PENDING.
            if (isCancelled() || (files.length != titles.length) || (files.length != descriptions.length) || (files.length != trackTypes.length)) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.thumbnail = thumbnail;
            // Track i takes the i-th entry of each array, and a cancel is checked before each one.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop discards the half-built playlist; state stays CANCELLED
            // rather than CREATED.
            if (isCancelled()) {
                return null;
            }
            state = State.CREATED;
            return playlist;
        }
    }
}

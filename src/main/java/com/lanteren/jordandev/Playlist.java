/*
 * Playlist holds the fields and tracks; PlaylistLoader reads a saved file into JSON that the
 * public constructor turns into a Playlist, or writes a given Playlist out; PlaylistExpander
 * builds a new Playlist from copied metadata and track arrays. Loader and expander carry volatile
 * states so another thread can cancel them while they work, and both check that state between
 * steps.
 */
package com.lanteren.jordandev;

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
 * A playlist and its tracks. Its file, in the app's files folder, is one JSON object with the
 * playlist's fields, its tracks and the time it was saved.
 */
public class Playlist {
    /**
     * Fields are final, so one Track can be shared between playlists.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * Made from what the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.json must already hold a loaded object; every optString gives an empty string for
        // a missing key.
        JSONObject json = loader.json;
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        imageUrl = json.optString("imageUrl");
        author = json.optString("author");
        category = json.optString("category");
        JSONArray array = json.optJSONArray("tracks");
        // A missing or non-array tracks value leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    /**
     * Made without a playlist it can only load; made with one it is used to save.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, LOADED, CANCELLED, FAILED
        }

        /**
         * volatile so CANCELLED written on another thread is seen between the steps of load.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader that saves the playlist given.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves json null.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            // A missing file throws FileNotFoundException out of load with state left RUNNING;
            // other I/O errors also propagate.
            try (InputStream in = context.openFileInput(filename); Scanner scanner = new Scanner(in, "UTF-8")) {
                text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
            try {
                json = new JSONObject(text);
                // A file without a numeric timestamp also ends as FAILED, even if the rest parsed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                return;
            }
            // Only RUNNING becomes LOADED; a cancel that landed while reading keeps CANCELLED
            // although json is set.
            if (state == LoadState.RUNNING) {
                state = LoadState.LOADED;
            }
        }

        /**
         * Writes the playlist with the time of saving, which load gives back as timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            try {
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // org.json drops a key whose value is null, so a playlist with a null author is
                // written without author and loads back with an empty string. The timestamp is the
                // save time, which PlaylistManager compares with its maximum age.
                json.put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("tracks", array)
                        .put("timestamp", System.currentTimeMillis());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Collects id, title, the public metadata fields and tracks; build copies them into a new
     * Playlist.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        /**
         * volatile so cancel from another thread stops addTracks and makes build return null.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One track per index of the arrays.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel before the first call stays in force.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Indexes all four arrays with the files count, so each other array needs at least
            // that many entries; a cancel stops adding at the next index.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return the expanded playlist, or null once cancelled
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            // The Track objects are shared with the expander's list, not copied.
            playlist.tracks.addAll(tracks);
            state = ExpandState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            // Sets CANCELLED from any state, even EXPANDED.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}

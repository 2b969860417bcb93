package com.zenbera.djdangdutrhomairamaofflineremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. A PlaylistBuilder makes one; a PlaylistStore saves it
 * to a file in the app's private files and loads it back.
 */
public class Playlist {

    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_TRACKS = "tracks";
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TYPE = "type";

    /**
     * Where a store or a builder is in its work. A store that threw ends FAILED.
     */
    private enum State {
        PENDING, RUNNING, DONE, FAILED
    }

    public final String id;
    public final String name;
    public final String description;
    public final String source;
    public final String image;
    public final String tags;
    /** The tracks in playlist order; the list can't be changed. */
    public final List<AudioItem> tracks;

    private Playlist(String id, String name, String description, String source, String image, String tags, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.source = source;
        this.image = image;
        this.tags = tags;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Saves a playlist as one JSON file in the app's private files, holding the time it was
     * written, the metadata and the tracks, and loads it back: load reads the file and its
     * timestamp, read then gives the playlist.
     */
    public static class PlaylistStore {

        public enum CancelType {
            CANCELLED
        }

        /** Null until the store is cancelled. A cancelled load stops before it reads the playlist. */
        public volatile CancelType cancelType;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private volatile State state = State.PENDING;
        private JSONObject loaded;

        /** A store to load with. */
        public PlaylistStore() {
            this(null);
        }

        /** A store to write the given playlist with. */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    state = State.DONE;
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong(KEY_TIMESTAMP);
                loaded = json;
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * The playlist that load read.
         *
         * @throws IOException when its tracks can't be read
         */
        public Playlist read(Context context) throws IOException {
            try {
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray items = loaded.getJSONArray(KEY_TRACKS);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString(KEY_URL, null), item.optString(KEY_TITLE, null),
                            item.optString(KEY_DESCRIPTION, null), item.optString(KEY_TYPE, null)));
                }
                return new Playlist(loaded.optString(KEY_ID, null), loaded.optString(KEY_NAME, null),
                        loaded.optString(KEY_DESCRIPTION, null), loaded.optString(KEY_SOURCE, null),
                        loaded.optString(KEY_IMAGE, null), loaded.optString(KEY_TAGS, null), tracks);
            } catch (JSONException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist with the current time, replacing the file. A cancel does not stop a
         * write, so the file is never left half written by one.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject()
                            .put(KEY_URL, track.url)
                            .put(KEY_TITLE, track.title)
                            .put(KEY_DESCRIPTION, track.description)
                            .put(KEY_TYPE, track.type));
                }
                // A null value leaves its key out, and read gives null for a missing key.
                JSONObject json = new JSONObject()
                        .put(KEY_TIMESTAMP, System.currentTimeMillis())
                        .put(KEY_ID, playlist.id)
                        .put(KEY_NAME, playlist.name)
                        .put(KEY_DESCRIPTION, playlist.description)
                        .put(KEY_SOURCE, playlist.source)
                        .put(KEY_IMAGE, playlist.image)
                        .put(KEY_TAGS, playlist.tags)
                        .put(KEY_TRACKS, items);
                out.write(json.toString().getBytes("UTF-8"));
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException("Can't write playlist " + filename, e);
            } finally {
                if (state == State.RUNNING) {
                    state = State.FAILED;
                }
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelType == CancelType.CANCELLED;
        }

        /** Whether the last load or write threw. */
        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Makes a playlist: the id and name, the metadata set in the public fields, and one track per
     * entry of the four parallel arrays given to addTracks, in order.
     */
    public static class PlaylistBuilder {

        public String description;
        public String source;
        public String image;
        public String tags;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         * Stops adding once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            state = State.DONE;
            if (cancelled) {
                return null;
            }
            return new Playlist(id, name, description, source, image, tags, tracks);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}

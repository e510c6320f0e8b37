/*
 * Playlist holds a playlist's metadata and its track list. PlaylistStore saves one as JSON in a
 * private app file and reads it back, and PlaylistBuilder assembles one from parallel arrays. Both
 * nested classes keep state that another thread may check or cancel. The store's state moves by
 * compare-and-set from PENDING to LOADING, or from SAVING, to DONE or FAILED unless it was
 * cancelled in between, and the builder tracks started, finished and cancelled flags. A write
 * followed by a read keeps the id, the metadata and each track's url, title, description and type.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its id, name, metadata and tracks.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public String artwork;
    public String author;
    public String options;
    public String created;
    public String creator;
    public String modified;
    public String details;
    public String settings;
    public String extras;
    /**
     * The reference is final but the list is mutable; fromJson and build fill it after
     * construction.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private files. Another thread may
     * set state to CANCELLED: a read in progress then stops before its next track and the store
     * stays cancelled.
     */
    public static class PlaylistStore {

        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Lets the end of a read or save change state only from the expected value, so a CANCELLED
         * set by another thread in between is kept.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistStore, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, LoadState.class, "state");

        /**
         * Public so another thread can set CANCELLED directly; the is... and hasFailed methods
         * read it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Only read sets this, and only after the file has opened.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; timestamp is its last-modified time. Content that is not a playlist
         * leaves the store FAILED rather than throwing.
         */
        public void read(Context context, String filename) throws IOException {
            // A store reads at most once: any state but PENDING, including a cancel before the
            // start or a second call, makes this a no-op.
            if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.LOADING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    timestamp = context.getFileStreamPath(filename).lastModified();
                    text = readText(in);
                } finally {
                    in.close();
                }
                // Parsing runs after the stream is closed; a missing id or tracks array throws
                // JSONException.
                Playlist read = fromJson(new JSONObject(text));
                // A cancel during the read keeps CANCELLED, and the playlist is dropped.
                if (STATE.compareAndSet(this, LoadState.LOADING, LoadState.DONE)) {
                    playlist = read;
                }
            } catch (JSONException e) {
                // Bad content is swallowed here, so the caller learns of it through hasFailed
                // rather than an exception.
                STATE.compareAndSet(this, LoadState.LOADING, LoadState.FAILED);
            } catch (IOException e) {
                // I/O errors, including a missing file, mark FAILED and are rethrown.
                STATE.compareAndSet(this, LoadState.LOADING, LoadState.FAILED);
                throw e;
            }
        }

        /** Writes the playlist the store was made with; a save is not stopped by a cancel. */
        public void write(Context context, String filename) throws IOException {
            // Set without a check, so a write replaces any earlier state, even CANCELLED or a
            // finished read.
            state = LoadState.SAVING;
            boolean written = false;
            try {
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                written = true;
            } catch (JSONException e) {
                // written stays false, so the finally records FAILED before the wrapped error
                // leaves.
                throw new IOException(e);
            } finally {
                // Moves only from SAVING, so a cancel set during the write is kept; an IOException
                // also ends in FAILED.
                STATE.compareAndSet(this, LoadState.SAVING, written ? LoadState.DONE : LoadState.FAILED);
            }
        }

        /**
         * The playlist given to the constructor or stored by a completed read; null after a failed
         * or cancelled read.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // id is required, while a missing name gives null, as do the other missing metadata
            // keys.
            Playlist p = new Playlist(json.getString("id"), json.optString("name", null));
            p.description = json.optString("description", null);
            p.artwork = json.optString("artwork", null);
            p.author = json.optString("author", null);
            p.options = json.optString("options", null);
            p.created = json.optString("created", null);
            p.creator = json.optString("creator", null);
            p.modified = json.optString("modified", null);
            p.details = json.optString("details", null);
            p.settings = json.optString("settings", null);
            p.extras = json.optString("extras", null);
            JSONArray tracks = json.getJSONArray("tracks");
            // Checks the cancel before each track; a cancelled read still returns a partial
            // playlist, which read then drops because state is no longer LOADING.
            for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // A missing title, description or type reads as "", while a missing url throws.
                p.tracks.add(new AudioItem(t.getString("url"), t.optString("title"),
                        t.optString("description"), t.optString("type")));
            }
            return p;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem t : p.tracks) {
                // A null track field is left out of the object and reads back as "".
                tracks.put(new JSONObject().put("url", t.url).put("title", t.title)
                        .put("description", t.description).put("type", t.type));
            }
            // put with a null value leaves the key out.
            return new JSONObject().put("id", p.id).put("name", p.name)
                    .put("description", p.description).put("artwork", p.artwork)
                    .put("author", p.author).put("options", p.options)
                    .put("created", p.created).put("creator", p.creator)
                    .put("modified", p.modified).put("details", p.details)
                    .put("settings", p.settings).put("extras", p.extras)
                    .put("tracks", tracks);
        }

        /** The whole stream as UTF-8 text; the audio cache map reads its file with it too. */
        static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            // Decodes only once all bytes are gathered, so a multi-byte character split across two
            // buffer reads stays intact.
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Builds a playlist from metadata and track arrays; can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String description;
        public String artwork;
        public String author;
        public String options;
        public String created;
        public String creator;
        public String modified;
        public String details;
        public String settings;
        public String extras;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These are volatile so a cancel from another thread reaches the addTracks loop and the
         * status methods.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file; an entry missing from a shorter array is "". */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // Stops before the next track once cancelled; finished is still set, so the builder
            // keeps the tracks added so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Example: three files and a titles array of length 1 give the titles titles[0],
                // "", "".
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
            }
            finished = true;
            return this;
        }

        /** The playlist with the metadata and tracks, or null when no track was added. */
        public Playlist build() {
            // An empty files array, or a cancel before the first track, gives null.
            if (tracks.isEmpty()) {
                return null;
            }
            Playlist p = new Playlist(id, name);
            p.description = description;
            p.artwork = artwork;
            p.author = author;
            p.options = options;
            p.created = created;
            p.creator = creator;
            p.modified = modified;
            p.details = details;
            p.settings = settings;
            p.extras = extras;
            // Copies the current entries into the new playlist's own list, so a later addTracks
            // call does not change a playlist already built.
            p.tracks.addAll(tracks);
            return p;
        }

        public boolean isPending() {
            // A cancel before the start makes this false even though nothing ran.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            // True only while addTracks is looping and no cancel has been set.
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static String entry(String[] entries, int i) {
            return i < entries.length ? entries[i] : "";
        }
    }
}

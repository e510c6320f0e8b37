package com.dormeria.dj_tiktok_viral_2020;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file in the app's private files.
     */
    public static class PlaylistStore {

        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
        }

        public void read(Context context, String filename) throws IOException {
        }

        public void write(Context context, String filename) throws IOException {
        }

        public Playlist toPlaylist(Context context) {
            return null;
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

        public PlaylistBuilder(String id, String name) {
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() {
            return null;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isRunning() {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public void cancel() {
        }
    }
}

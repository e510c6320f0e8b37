/*
 * Setters create an entry on first use through itemFor, while getters for an unknown URI return a
 * blank item without adding one. Every get on the backing LinkedHashMap counts as a use and moves
 * that entry to the newest end, so reads as well as writes decide which entry is evicted. write
 * emits entries eldest first and read puts them back in that order, which restores the recency
 * order across a save and load.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's map from URI to CacheItem, least recently used first out. Past its capacity
 * the eldest entry is dropped and its downloaded file deleted. The map is saved as a JSON array
 * (eldest first) in the app's private files. Its methods are synchronized because the saver
 * writes a map from its worker thread while the service changes it.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A zero-capacity map: any insertion makes size 1, which exceeds 0, so the new entry is
     * evicted at once and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null, in which case eviction still deletes the file but tells no one.
     */
    public MapListener deleteListener;
    /**
     * Called only by setStatus, and only after the lock is released.
     */
    public AudioCacheCallback.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, MapListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, makes iteration run from least recently accessed to most,
        // which both removeEldestEntry and write rely on.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put. With capacity 2, a third distinct URI makes size 3 and
                // drops the eldest.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only a downloaded entry has a file to delete.
                if (item.flag) {
                    // The entry is removed even when the delete fails; success is only passed on
                    // to the listener.
                    boolean success = new File(item.path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Reads the map saved under name in the app's private files. A missing file throws
     * FileNotFoundException; an unreadable one IOException.
     */
    public static AudioCacheMap read(Context context, String name, int capacity,
                                     MapListener deleteListener) throws IOException {
        // Entries go straight into items, so a file holding more entries than capacity evicts the
        // eldest ones as they are added, deleting their downloaded files.
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        try (InputStream in = new FileInputStream(context.getFileStreamPath(name))) {
            JSONArray array = new JSONArray(Playlist.PlaylistStore.readText(in));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.flag = entry.getBoolean("flag");
                // valueOf throws IllegalArgumentException on an unknown status name, which the
                // catch below turns into an IOException along with JSON errors.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                map.items.put(entry.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + name, e);
        }
        return map;
    }

    /**
     * Writes the map under name in the app's private files.
     */
    public void write(Context context, String name) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only the conversion to JSON holds the lock, because iterating entrySet while another
            // thread puts would break the iteration.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("flag", item.flag)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Written after the lock is released, so setters are not held up by disk I/O;
        // FileOutputStream truncates any earlier contents.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Not synchronized itself; each caller holds this map's lock. A new entry lands at the newest
     * end and can evict the eldest one.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            itemFor(fromUri).status = status;
        }
        // The listener runs outside the lock, after the new status is already visible to other
        // threads.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setFlag(String fromUri, boolean flag) {
        itemFor(fromUri).flag = flag;
    }

    public synchronized void setPath(String fromUri, String path) {
        itemFor(fromUri).path = path;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    /**
     * Takes and releases the lock twice, so another thread may see the new progress before the new
     * status.
     */
    public void setProgress(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * containsKey does not count as an access, so this check leaves the eviction order unchanged.
     */
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * get counts as an access, so asking makes this entry the newest.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI is not added here, unlike with the setters.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public synchronized String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public String getDirectory() {
        Context context = PlayerApplication.getContext();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when external storage is unavailable; internal files
        // are used then.
        if (directory == null) {
            directory = context.getFilesDir();
        }
        return directory.getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment, neither an existing file nor
     * the path of another entry: "song.mp3", then "song-1.mp3", "song-2.mp3"...
     */
    public synchronized String newPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no path segment gives null and the name audio.
        if (name == null || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // For song.mp3, dot is 4, base song and extension .mp3. A dot at index 0, as in .hidden,
        // counts as no extension, giving .hidden-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // hasPath also counts entries whose file does not exist yet, so two pending downloads of
        // same-named URIs get different paths.
        for (int i = 1; file.exists() || hasPath(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Caller holds the lock; iterating values does not change the access order.
     */
    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's entries this one lacks. For a URI in both, the downloaded entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            // Copied under other's lock, which is released before this lock is taken, so the two
            // locks are never held together.
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: if mine is not downloaded and theirs is, theirs replaces mine; if both
                // are downloaded, mine stays. Each put may evict this map's eldest entry.
                if (mine == null || (!mine.flag && theirs.flag)) {
                    // A copy, so the two maps don't share items.
                    CacheItem item = new CacheItem();
                    item.path = theirs.path;
                    item.flag = theirs.flag;
                    item.status = theirs.status;
                    item.progress = theirs.progress;
                    items.put(entry.getKey(), item);
                }
            }
        }
    }
}

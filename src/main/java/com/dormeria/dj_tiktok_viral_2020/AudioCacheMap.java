package com.dormeria.dj_tiktok_viral_2020;

/**
 * The audio cache's map from URI to CacheItem, least recently used first out.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public MapListener deleteListener;
    public AudioCacheCallback.StatusListener statusListener;

    public AudioCacheMap(int capacity, MapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
    }

    public void setFlag(String fromUri, boolean flag) {
    }

    public void setPath(String fromUri, String path) {
    }

    public void setProgress(String fromUri, int progress) {
    }

    public void setProgress(String fromUri, int progress, CacheItem.Status status) {
    }

    public boolean hasItem(String fromUri) {
        return false;
    }

    public boolean isCached(String fromUri) {
        return false;
    }

    public CacheItem getItem(String fromUri) {
        return CacheItem.empty();
    }

    public CacheItem.Status getStatus(String fromUri) {
        return CacheItem.Status.READY;
    }

    public String getPath(String fromUri) {
        return "";
    }

    public String getFileName(String fromUri) {
        return "";
    }

    public String getDirectory() {
        return "";
    }

    public String newPath(String fromUri) {
        return "";
    }

    public void mergeFrom(AudioCacheMap other) {
    }
}

/*
 * Declares what a bound client can ask of the audio cache, mostly keyed by the source URI, plus a
 * listener told of status changes.
 */
package com.dormeria.dj_tiktok_viral_2020;

/**
 * The audio cache's API for bound clients.
 */
public interface AudioCacheCallback {

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus passes the entry's URI here as the first argument.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }

    CacheItem getCacheItem(String fromUri);

    boolean hasCacheItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    boolean download(String fromUri);

    void setItemProgress(String fileName, int progress);

    void setItemProgressAndStatus(String fileName, int progress, CacheItem.Status status);
}

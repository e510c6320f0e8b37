package com.dormeria.dj_tiktok_viral_2020;

/**
 * Receives a track's tags on the UI thread; null when the file has none.
 */
public interface InfoCallback {
    void onInfo(TrackInfo trackInfo);
}

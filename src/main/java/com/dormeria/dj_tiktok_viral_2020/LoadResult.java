package com.dormeria.dj_tiktok_viral_2020;

/**
 * A loaded track: the path of its file in the audio cache.
 */
public class LoadResult {
    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}

package com.dormeria.dj_tiktok_viral_2020;

import android.content.Context;

/**
 * Loads a track into the audio cache for the players.
 */
public class TrackLoader {

    public interface ResultListener {
        void onResult(LoadResult loadResult);

        void onError(String filename, int code);
    }

    public TrackLoader(Context context) {
    }

    public void load(AudioItem item, ResultListener listener) {
    }
}

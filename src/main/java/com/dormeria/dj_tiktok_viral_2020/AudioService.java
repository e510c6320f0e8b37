package com.dormeria.dj_tiktok_viral_2020;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service.
 */
public class AudioService extends Service {

    private static Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

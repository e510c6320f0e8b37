package com.dormeria.dj_tiktok_viral_2020;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: an intent whose data names a file plays that file; a new one replaces
 * what plays. It also keeps the playlist that the playlist managers last loaded or expanded.
 */
public class AudioService extends Service {

    private static Playlist currentPlaylist;

    MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            release();

            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(intent.getData().getPath());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();

                release();
            }
        }

        return START_NOT_STICKY;
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

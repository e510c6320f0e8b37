package com.dormeria.dj_tiktok_viral_2020;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import tracksserver.TracksServer;

/**
 * The README's start commands: runs a player in its host, Robolectric, doing the host's part only
 * (the tracks server stand-in, the services the app starts and binds, the main looper), and prints
 * the titles that its grid shows. Left out of the test run; run by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {

    static TracksServer server;
    static ServiceHost host;

    /** Starts the tracks server, points tracks_url at it and readies the playback device. */
    static void startHost() throws IOException {
        host = new ServiceHost();
        server = new TracksServer(0, Paths.get("stubs", "tracks"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("tracks_url", server.url()).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.create(AudioCacheService.class);
    }

    static <T extends Activity> T launch(Class<T> player) {
        T activity = Robolectric.buildActivity(player).setup().get();
        host.runStartedServices();
        return activity;
    }

    static RecyclerView grid(Activity player) {
        return player.findViewById(android.R.id.list);
    }

    static List<String> titles(Activity player) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(player);
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private void run(Class<? extends Activity> player) throws IOException {
        startHost();
        for (String title : titles(launch(player))) {
            System.out.println(title);
        }
    }

    @After
    public void stopHost() {
        server.stop();
    }

    @Test
    public void audioplayer_1610798643_0ea9542ff7() throws IOException {
        run(Audioplayer_1610798643_0ea9542ff7.class);
    }

    @Test
    public void audioplayer_1610799280_f4d4f2183c() throws IOException {
        run(Audioplayer_1610799280_f4d4f2183c.class);
    }
}

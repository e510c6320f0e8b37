/*
 * Runs the same end-to-end checks against two player activities under Robolectric, one run per row
 * of players(). Each test launches a player through PlayerLauncher, clicks or long-presses its
 * grid or menu, and lets the shared ServiceHost run the services those clicks start. It then reads
 * the outcome back from the player, the services, the saved playlist status, dialogs and toasts.
 * Tests that call start() twice check what carries over to the next launch.
 */
package com.dormeria.dj_tiktok_viral_2020;

import static com.dormeria.dj_tiktok_viral_2020.PlayerLauncher.grid;
import static com.dormeria.dj_tiktok_viral_2020.PlayerLauncher.host;
import static com.dormeria.dj_tiktok_viral_2020.PlayerLauncher.server;
import static com.dormeria.dj_tiktok_viral_2020.PlayerLauncher.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class PlayerTest {

    /**
     * Each row holds the player to launch, its own manager's readStatus, and the info text that
     * player should show for a track with an empty address. The name pattern labels each run with
     * the class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(new Object[][] {
            {Audioplayer_1610798643_0ea9542ff7.class, (Function<ContextWrapper, PlaylistStatus>)
                    Audioplayer_1610798643_0ea9542ff7_PlaylistManager::readStatus, "Title: No address"},
            {Audioplayer_1610799280_f4d4f2183c.class, (Function<ContextWrapper, PlaylistStatus>)
                    Audioplayer_1610799280_f4d4f2183c_PlaylistManager::readStatus, "Description: Plain"},
        });
    }

    private final Class<? extends Audioplayer_1610798643_0ea9542ff7> playerClass;
    private final Function<ContextWrapper, PlaylistStatus> managerStatus;
    private final String noAddressInfo;

    public PlayerTest(Class<? extends Audioplayer_1610798643_0ea9542ff7> playerClass,
            Function<ContextWrapper, PlaylistStatus> managerStatus, String noAddressInfo) {
        this.playerClass = playerClass;
        this.managerStatus = managerStatus;
        this.noAddressInfo = noAddressInfo;
    }

    @Before
    public void startHost() throws IOException {
        PlayerLauncher.startHost();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    private Audioplayer_1610798643_0ea9542ff7 player;

    private void start() {
        player = PlayerLauncher.launch(playerClass);
    }

    /**
     * The click only queues service starts. runStartedServices runs them, and any they start in
     * turn, so downloads and playback have finished before the caller asserts.
     */
    private void tap(int track) {
        grid(player).getChildAt(track).performClick();
        host.runStartedServices();
    }

    @Test
    public void firstStartBuildsAndSavesThePlaylistTheNextLoadsIt() {
        List<String> shipped = Arrays.asList("Night Drive", "Summer Bounce", "Viral Beat");
        start();
        assertEquals(shipped, titles(player));
        // The first launch builds the playlist from the shipped tracks and saves it, giving SAVED.
        // The second launch reads that file back, giving FRESH with the same titles.
        assertEquals(PlaylistStatus.SAVED, managerStatus.apply(player));
        start();
        assertEquals(shipped, titles(player));
        assertEquals(PlaylistStatus.FRESH, managerStatus.apply(player));
    }

    @Test
    public void tappingATrackPlaysItsDownloadedFile() throws IOException {
        start();
        tap(0);
        MediaPlayer mediaPlayer = host.get(AudioService.class).mediaPlayer;
        // The cache service maps the served address to a local file. The player must be playing
        // that file, and the file must hold the stub's bytes unchanged.
        String path = host.get(AudioCacheService.class).getFilePath(server.url() + "track1.mp3");
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(mediaPlayer).getDataSource());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/tracks/track1.mp3")), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void offlineAndFailedLoadsRecordTheFileName() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline. The info kept above is put back
        // before the second case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(0);
        assertEquals("track1.mp3", player.failedFilename);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Points downloads at a server folder that holds no tracks, so track2 fails while the
        // network is up.
        PreferenceManager.getDefaultSharedPreferences(player).edit().putString("tracks_url", server.url() + "missing/").commit();
        tap(1);
        assertEquals("track2.mp3", player.failedFilename);
    }

    /**
     * Long-presses a track, then polls every 10 ms while a progress dialog shows, at most 500
     * times (about 5 s), idling the main looper so posted results land. Returns the info dialog's
     * message after dismissing it, or null if no other alert replaced the progress dialog.
     */
    private String longPressForInfo(int track) throws InterruptedException {
        grid(player).getChildAt(track).performLongClick();
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog. A failed lookup that shows only a toast therefore
        // leaves the progress dialog as the latest alert.
        if (dialog instanceof ProgressDialog) {
            return null;
        }
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void longPressShowsTheTrackInfo() throws InterruptedException {
        start();
        // The shadow retriever keys metadata by data source, here the address with an empty header
        // map. Only a lookup of that same source sees these tags.
        DataSource track1 = DataSource.toDataSource(server.url() + "track1.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Test");
        ShadowMediaMetadataRetriever.addMetadata(track1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        String info = longPressForInfo(0);
        assertTrue(info, info.contains("Artist: DJ Test\nAlbum: Hits"));

        // Makes the track2 lookup throw, so the player shows a toast instead of an info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url() + "track2.mp3",
                new HashMap<String, String>()), new IllegalArgumentException());
        assertEquals(null, longPressForInfo(1));
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A one-track playlist whose track has an empty address. It is announced by a
        // PLAYLIST_LOADED broadcast under the player's action prefix, and idling delivers it
        // before the long press.
        Playlist playlist = new Playlist("id", "name");
        playlist.tracks.add(new AudioItem("", "No address", "Plain", "audio/mpeg"));
        player.setPlaylist(playlist);
        LocalBroadcastManager.getInstance(player).sendBroadcast(
                new Intent(player.actionPrefix() + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        ServiceHost.idle();
        assertEquals(noAddressInfo, longPressForInfo(0));
    }

    @Test
    public void settingsTurnAdaptiveColumnsOffForTheNextGrid() {
        start();
        assertEquals(4, ((GridLayoutManager) grid(player).getLayoutManager()).getSpanCount());
        shadowOf(player).clickMenuItem(R.id.settings);
        // Robolectric does not start activities by itself, so the settings screen is built from
        // the intent that the menu click issued. Clicking its first preference row changes what
        // the next launch reads, and that launch shows two columns.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        ServiceHost.idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .getListView().getChildAt(0).performClick();
        start();
        assertEquals(2, ((GridLayoutManager) grid(player).getLayoutManager()).getSpanCount());
    }
}

/*
 * Checks three playlist manager IntentServices against one shared set of expectations, each
 * manager described by an M that bundles its class with its static accessors. Jobs are sent as
 * explicit intents and run in one of two ways. ServiceHost gives each intent a new instance;
 * otherwise an intent is handed straight to onHandleIntent on one prepared instance, so a cancel
 * or stop delivered earlier to that instance affects the job. One local receiver turns every
 * broadcast the managers send into a short text in sent, which the assertions compare after the
 * main looper is idled.
 */
package com.dormeria.dj_tiktok_viral_2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String X = "com.dormeria.dj_tiktok_viral_2020.PlaylistManager.extra.";
    private static final long DAY = 86400000L;
    /**
     * Ten public Playlist fields. seed sets each to its own name, and show prints them in this
     * order.
     */
    private static final String[] META = {"description", "artwork", "author", "options", "created",
            "creator", "modified", "details", "settings", "extras"};
    /**
     * The three shipped tracks in show's track format. An expanded playlist ends with exactly
     * these, whatever tracks it had before.
     */
    private static final String SHIPPED = " | track1.mp3,Night Drive,A slow house groove,audio/mpeg"
            + " | track2.mp3,Summer Bounce,An upbeat dance mix,audio/mpeg"
            + " | track3.mp3,Viral Beat,The short loop everyone dances to,audio/mpeg";

    /**
     * Binds one manager to the tests: its service class, createLoadIntent, readStatus, and the
     * static getter and setter of the playlist it works on.
     */
    private static final class M {
        final Class<? extends IntentService> type;
        final BiFunction<Context, String, Intent> load;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * The META values, in show's format, that survive expanding for this manager; the others
         * come out null.
         */
        final String kept;

        M(Class<? extends IntentService> type, BiFunction<Context, String, Intent> load,
                Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, String kept) {
            this.type = type;
            this.load = load;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
            this.kept = kept;
        }
    }

    private static final M[] MANAGERS = {
        new M(Audioplayer_1610797878_12654e8d86_PlaylistManager.class,
                Audioplayer_1610797878_12654e8d86_PlaylistManager::createLoadIntent,
                Audioplayer_1610797878_12654e8d86_PlaylistManager::readStatus,
                Audioplayer_1610797878_12654e8d86_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1610797878_12654e8d86_PlaylistManager::setCurrentPlaylist,
                " description artwork author options"),
        new M(Audioplayer_1610798643_0ea9542ff7_PlaylistManager.class,
                Audioplayer_1610798643_0ea9542ff7_PlaylistManager::createLoadIntent,
                Audioplayer_1610798643_0ea9542ff7_PlaylistManager::readStatus,
                Audioplayer_1610798643_0ea9542ff7_PlaylistManager::getSharedPlaylist,
                Audioplayer_1610798643_0ea9542ff7_PlaylistManager::setSharedPlaylist,
                " description created creator modified"),
        new M(Audioplayer_1610799280_f4d4f2183c_PlaylistManager.class,
                Audioplayer_1610799280_f4d4f2183c_PlaylistManager::createLoadIntent,
                Audioplayer_1610799280_f4d4f2183c_PlaylistManager::readStatus,
                Audioplayer_1610799280_f4d4f2183c_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1610799280_f4d4f2183c_PlaylistManager::setCurrentPlaylist,
                " options details settings extras"),
    };

    /**
     * The field is built before listen runs, and its constructor resets LocalBroadcastManager. The
     * receiver registered below is therefore on the fresh instance.
     */
    private final ServiceHost host = new ServiceHost();
    private final List<String> sent = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (M m : MANAGERS) {
            // One filter holds all five broadcasts of every manager plus the default category, so
            // a single receiver hears them all.
            for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(prefix(m) + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the last dotted part of the action, then appends the STATUS and
                // PLAYLIST_ID extras when present. A load of p1 reads "PLAYLIST_LOADED p1", and a
                // cancelled expand reads "ERROR CANCELLED_EXPANDING p1".
                String s = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                for (String key : new String[] {"STATUS", "PLAYLIST_ID"}) {
                    s += intent.hasExtra(X + key) ? " " + intent.getStringExtra(X + key) : "";
                }
                sent.add(s);
            }
        }, filter);
    }

    /**
     * Builds the managers' action prefix from the class name. For example,
     * ...Audioplayer_1610797878_12654e8d86_PlaylistManager becomes
     * ...Audioplayer_1610797878_12654e8d86.PlaylistManager. with a trailing dot. Extras, by
     * contrast, use X for all three managers.
     */
    private static String prefix(M m) {
        return m.type.getName().replace("_PlaylistManager", ".PlaylistManager.");
    }

    private Intent job(M m, String action, String filename) {
        return new Intent(prefix(m) + "action." + action, null, app, m.type).putExtra(X + "FILENAME", filename);
    }

    /**
     * An EXPAND job that writes to "expanded", takes track files from filesId and the other three
     * columns from the shipped arrays, and asks for a save afterwards. That save is why
     * PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
     */
    private Intent expand(M m, int filesId) {
        return job(m, "EXPAND", "expanded").putExtra(X + "FILES_RES_ID", filesId)
                .putExtra(X + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Runs the job on a new instance through the host, then idles the main looper so queued
     * broadcasts reach the receiver before sent is read.
     */
    private String run(Intent intent) {
        sent.clear();
        host.run(intent);
        ServiceHost.idle();
        return sent.toString();
    }

    /**
     * Calls the protected onHandleIntent by reflection on the given instance, skipping
     * onStartCommand and the host. State that instance already holds, such as a cancel, applies to
     * the job.
     */
    private String handle(IntentService service, Intent intent) throws Exception {
        sent.clear();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        ServiceHost.idle();
        return sent.toString();
    }

    /**
     * Playlist p1 has every META field set to its own name and two tracks, the second with an
     * empty title and description. A load must therefore give back empty strings as well.
     */
    private static Playlist seed() throws Exception {
        Playlist p = new Playlist("p1", "Mix");
        for (String f : META) {
            Playlist.class.getField(f).set(p, f);
        }
        p.tracks.add(new AudioItem("http://h/a/one.mp3", "One", "First", "audio/mpeg"));
        p.tracks.add(new AudioItem("two.ogg", "", "", "audio/ogg"));
        return p;
    }

    /**
     * One line per playlist: id, name, each non-null META value in order, then " |
     * url,title,description,type" for each track. Null fields are skipped, so comparing texts also
     * compares which fields are set.
     */
    private static String show(Playlist p) throws Exception {
        StringBuilder b = new StringBuilder(p.id + " " + p.name);
        for (String f : META) {
            Object v = Playlist.class.getField(f).get(p);
            b.append(v == null ? "" : " " + v);
        }
        for (AudioItem t : p.tracks) {
            b.append(" | ").append(t.url).append(',').append(t.title).append(',').append(t.description).append(',').append(t.type);
        }
        return b.toString();
    }

    @Test
    public void loadReadsTheSavedPlaylistBackOrSaysWhyNot() throws Exception {
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Every manager saves its own seed to the same file "list" and then loads it back.
        for (M m : MANAGERS) {
            m.setCurrent.accept(seed());
            assertEquals("[PLAYLIST_SAVED]", run(job(m, "SAVE", "list")));
            m.setCurrent.accept(null);
            Intent maxAgeDay = job(m, "LOAD", "list").putExtra(X + "MAX_AGE_MILLISECS", DAY);
            assertEquals("[PLAYLIST_LOADED p1]", run(maxAgeDay));
            assertEquals(show(seed()), show(m.current.get()));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));
            // Backdating the file two days puts it past the one-day limit, so it is STALE.
            // createLoadIntent sets no limit, so the next load succeeds.
            app.getFileStreamPath("list").setLastModified(System.currentTimeMillis() - 2 * DAY);
            assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(maxAgeDay));
            assertEquals("[PLAYLIST_LOADED p1]", run(m.load.apply(app, "list")));
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(m.load.apply(app, "none")));
            // An empty name ends in an ERROR broadcast. A file that exists but is not a playlist
            // instead gives PLAYLIST_NOT_LOADED with ERROR_LOADING, which readStatus then reports.
            assertEquals("[ERROR ERROR_LOADING]", run(m.load.apply(app, "")));
            assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(m.load.apply(app, "bad")));
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    @Test
    public void expandAddsTheShippedTracksAndSavesThem() throws Exception {
        for (M m : MANAGERS) {
            m.setCurrent.accept(null);
            assertEquals("[ERROR ERROR_EXPANDING]", run(expand(m, R.array.track_files)));
            m.setCurrent.accept(seed());
            assertEquals("[PLAYLIST_EXPANDED p1, PLAYLIST_SAVED]", run(expand(m, R.array.track_files)));
            // Only the kept metadata and the shipped tracks remain, and the seed's two tracks are
            // gone. Loading the saved file below gives the same text.
            assertEquals("p1 Mix" + m.kept + SHIPPED, show(m.current.get()));
            // AudioService is handed the expanded playlist, not the one it was built from.
            Field played = AudioService.class.getDeclaredField("currentPlaylist");
            played.setAccessible(true);
            assertSame(m.current.get(), played.get(null));
            m.setCurrent.accept(null);
            assertEquals("[PLAYLIST_LOADED p1]", run(m.load.apply(app, "expanded")));
            assertEquals("p1 Mix" + m.kept + SHIPPED, show(m.current.get()));
        }
        // Uses a files array of another length. The result has four tracks, so the count follows
        // the files array, and the fourth track's four fields join to "Custom".
        run(expand(MANAGERS[0], android.R.array.emailAddressTypes));
        List<AudioItem> t = MANAGERS[0].current.get().tracks;
        assertEquals("4 Custom", t.size() + " " + t.get(3).url + t.get(3).title + t.get(3).description + t.get(3).type);
    }

    @Test
    public void saveNeedsAPlaylistAndAWritableFile() throws Exception {
        // A directory can't be opened for writing, so saving to "dir" must fail just as saving
        // with no playlist or an empty name does.
        new File(app.getFilesDir(), "dir").mkdirs();
        for (M m : MANAGERS) {
            m.setCurrent.accept(null);
            assertEquals("[ERROR ERROR_SAVING]", run(job(m, "SAVE", "list")));
            m.setCurrent.accept(seed());
            assertEquals("[ERROR ERROR_SAVING]", run(job(m, "SAVE", "")));
            assertEquals("[ERROR ERROR_SAVING]", run(job(m, "SAVE", "dir")));
        }
    }

    @Test
    public void cancelBeforeAJobRunsCancelsIt() throws Exception {
        for (M m : MANAGERS) {
            Playlist p = seed();
            m.setCurrent.accept(p);
            run(job(m, "SAVE", "list"));
            // One instance is built here because run() would make a new one per intent and lose
            // the cancel. CANCEL goes in through onStartCommand, while the jobs go straight to
            // onHandleIntent.
            IntentService service = Robolectric.buildService(m.type).create().get();
            service.onStartCommand(job(m, "CANCEL", null), 0, 1);
            assertEquals("[ERROR CANCELLED_LOADING]", handle(service, m.load.apply(app, "list")));
            assertEquals("[ERROR CANCELLED_EXPANDING p1]", handle(service, expand(m, R.array.track_files)));
            // The cancel holds for both later jobs, and neither replaces the current playlist.
            assertSame(p, m.current.get());
        }
    }

    /** A manager that, as its job reads the file or the arrays, is cancelled and destroyed. */
    private IntentService stoppedMidJob(Intent cancel) {
        return ServiceController.of(new Audioplayer_1610797878_12654e8d86_PlaylistManager() {
            boolean stopped;

            // Runs once, at the first file open or array read, so the job is caught part-way. It
            // optionally delivers the cancel with start id 2, destroys the service, and then
            // records readStatus and the three flags, which places that record before the job's
            // own broadcast in sent.
            void stop() {
                if (!stopped) {
                    stopped = true;
                    if (cancel != null) {
                        onStartCommand(cancel, 0, 2);
                    }
                    onDestroy();
                    sent.add(readStatus(app) + " " + isLoadingOrExpanding(app) + " " + isSavingOrExpanding(app) + " " + isExpanding(app));
                }
            }

            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                stop();
                return super.openFileInput(name);
            }

            @Override
            public Resources getResources() {
                Resources r = super.getResources();
                // getStringArray can only be intercepted on a Resources subclass, so a copy over
                // the same assets, display metrics and configuration is returned.
                return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        stop();
                        return super.getStringArray(id);
                    }
                };
            }
        }, null).create().get();
    }

    @Test
    public void stoppingTheServiceOrCancellingWhileAJobRunsStopsIt() throws Exception {
        M m = MANAGERS[0];
        Playlist p = seed();
        m.setCurrent.accept(p);
        run(job(m, "SAVE", "list"));
        // Destroying alone cancels a load; at that point the status is LOADING and only
        // isLoadingOrExpanding is true. An expand that also gets a cancel shows EXPANDING with all
        // three flags true. Both jobs end in a cancel error and leave p as the current playlist.
        assertEquals("[LOADING true false false, ERROR CANCELLED_LOADING]",
                handle(stoppedMidJob(null), m.load.apply(app, "list")));
        assertEquals("[EXPANDING true true true, ERROR CANCELLED_EXPANDING p1]",
                handle(stoppedMidJob(job(m, "CANCEL", null)), expand(m, R.array.track_files)));
        assertSame(p, m.current.get());
    }
}

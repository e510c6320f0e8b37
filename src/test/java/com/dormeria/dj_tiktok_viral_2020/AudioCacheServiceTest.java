/*
 * Robolectric tests of AudioCacheService through its bound methods and its start actions. setUp
 * runs AsyncTask work inline, creates the service in a ServiceHost, records each local broadcast
 * with the service's prefix in sent, and binds to get the instance in cache. Cache files are
 * written and read back through AudioCacheMap, so each test checks both in-memory state and what
 * ends up on disk. host.runStartedServices is called after setActiveFile, mergeAndDelete and
 * start, before results are checked.
 */
package com.dormeria.dj_tiktok_viral_2020;

import static com.dormeria.dj_tiktok_viral_2020.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> sent = new ArrayList<>();
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Runs AsyncTask bodies on the calling thread, so that work finishes before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.create(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Actions are the prefix plus these five suffixes; with CATEGORY_DEFAULT added, broadcasts
        // carrying that category match.
        for (String a : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST_PREFIX + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @SuppressWarnings("unchecked")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Lets the bind complete, so cache is set before any test uses it.
        ServiceHost.idle();
    }

    /** Writes cache file name with each URI downloaded to a real file named after it. */
    private void writeCache(String name, String... uris) throws Exception {
        // Capacity 10 is more than the few URIs each test writes, so nothing is evicted while
        // building.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String uri : uris) {
            File file = new File(map.getDirectory(), uri + ".mp3");
            file.createNewFile();
            map.setPath(uri, file.getPath());
            map.setFlag(uri, true);
        }
        map.write(app, name);
    }

    private AudioCacheMap readCache(String name) throws Exception {
        return AudioCacheMap.read(app, name, 10, null);
    }

    /**
     * Returns the first matching broadcast, not the latest, so a test sees the earliest of
     * repeated actions.
     */
    private Intent sent(String action) {
        for (Intent intent : sent) {
            if (intent.getAction().equals(BROADCAST_PREFIX + action)) {
                return intent;
            }
        }
        return null;
    }

    private void start(String action, String uri) {
        app.startService(new Intent(action, null, app, AudioCacheService.class)
                .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.runStartedServices();
    }

    @Test
    public void setActiveFileKeepsEarlierEntriesSavesTheOldFileAndLoadsTheNew() throws Exception {
        writeCache("a1", "ua");
        writeCache("b1", "ub");
        // u0 is added before any file is active; the following setActiveFile must keep it while
        // adding the entries of a1.
        cache.setItemProgressAndStatus("u0", 10, CacheItem.Status.QUEUED);
        cache.setActiveFile("a1");
        host.runStartedServices();
        assertEquals("a1", sent("LOADED").getStringExtra(EXTRA_FILENAME));
        assertTrue(cache.isCached("ua") && cache.hasCacheItem("u0"));

        // Switching files writes a1, now holding u0 as well, and swaps the entries from a1 for
        // those of b1.
        cache.setActiveFile("b1");
        host.runStartedServices();
        assertEquals("a1", sent("SAVED").getStringExtra(EXTRA_FILENAME));
        assertTrue(readCache("a1").hasItem("u0"));
        assertTrue(cache.isCached("ub"));
        assertFalse(cache.hasCacheItem("ua"));
    }

    @Test
    public void loadAndSaveActionsWorkOnTheActiveFile() throws Exception {
        cache.setActiveFile("c1");
        host.runStartedServices();
        // Nothing changed since c1 became active, so with only-if-changed no SAVED broadcast is
        // sent.
        start(ACTION_SAVE_CACHE, null);
        assertNull(sent("SAVED"));

        // A progress change marks the map changed; the following save writes progress 5 to c1.
        cache.setItemProgressAndStatus("u", 5, CacheItem.Status.DOWNLOADING);
        start(ACTION_SAVE_CACHE, null);
        assertEquals("c1", sent("SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(5, readCache("c1").getItem("u").progress);

        // c1 is rewritten on disk with ux only; loading it adds ux and keeps the in-memory u,
        // which the file lacks.
        writeCache("c1", "ux");
        start(ACTION_LOAD_CACHE, null);
        assertTrue(cache.isCached("ux") && cache.hasCacheItem("u"));
    }

    @Test
    public void deleteActionDeletesTheFileAndKeepsTheEntry() throws Exception {
        writeCache("d1", "ud");
        cache.setActiveFile("d1");
        host.runStartedServices();
        // Path read before the delete, since afterwards the entry is kept but no longer cached.
        String path = cache.getFilePath("ud");
        start(ACTION_DELETE, "ud");
        assertFalse(new File(path).exists());
        assertEquals(path, sent("DELETED").getStringExtra(EXTRA_TO_PATH));
        assertTrue(cache.hasCacheItem("ud"));
        assertFalse(cache.isCached("ud"));
    }

    @Test
    public void mergeAndDeleteJoinsTheFileThenNeverAsksForItOrAMissingOneAgain() throws Exception {
        writeCache("e1", "u1");
        writeCache("f1", "u2");
        cache.setActiveFile("e1");
        host.runStartedServices();
        // f1 exists and is merged in, then its file is deleted; g1 does not exist. Afterwards both
        // u1 and u2 are cached.
        cache.mergeAndDelete("f1");
        cache.mergeAndDelete("g1");
        host.runStartedServices();
        assertTrue(cache.isCached("u1") && cache.isCached("u2"));
        assertFalse(app.getFileStreamPath("f1").exists());

        // Repeating either name starts no service, whether it was merged before or was missing.
        cache.mergeAndDelete("f1");
        cache.mergeAndDelete("g1");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnInactiveFileIsRecordedByTheUpdater() throws Exception {
        cache.setActiveFile("h1");
        host.runStartedServices();
        assertTrue(cache.download("http://host/song.mp3"));
        // The started intent is the download request; its extras, including EXTRA_TO_PATH, are
        // reused below for the completion broadcast.
        Intent request = shadowOf(app).getNextStartedService();
        // Making i1 active writes h1 away, so the later completion must be recorded in h1 on disk,
        // not in the active map.
        cache.setActiveFile("i1");
        host.runStartedServices();

        // Sends the downloader's DOWNLOADED broadcast by hand, carrying the request's extras.
        Intent done = new Intent("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        host.runStartedServices();
        String path = request.getStringExtra(EXTRA_TO_PATH);
        assertEquals(path, sent("DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
        AudioCacheMap h1 = readCache("h1");
        assertTrue(h1.isCached("http://host/song.mp3"));
        assertEquals(path, h1.getPath("http://host/song.mp3"));
        // The active file i1 never gets the entry.
        assertFalse(cache.hasCacheItem("http://host/song.mp3"));
    }

    @Test
    public void boundApiServesItemsReportsStatusAndEvictsPastCapacity() throws Exception {
        writeCache("j1", "uj");
        cache.setActiveFile("j1");
        host.runStartedServices();
        // File taken now, while the entry exists, so eviction can later be checked to remove it.
        File file = new File(cache.getFilePath("uj"));
        assertEquals("uj.mp3", cache.getFileName("uj"));
        assertEquals(file.getParent(), cache.getCacheDirectory());
        assertTrue(cache.getCacheItem("uj").flag);

        // A status change is broadcast as STATUS_CHANGE, naming the item by RESULT_EXTRA_FILE and
        // the status by its enum name.
        cache.setItemProgressAndStatus("v", 50, CacheItem.Status.DOWNLOADING);
        ServiceHost.idle();
        Intent change = sent("STATUS_CHANGE");
        assertEquals("v", change.getStringExtra(RESULT_EXTRA_FILE));
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA_STATUS));
        assertEquals(50, cache.getCacheItem("v").progress);

        // uj and v are the oldest of capacity plus two entries, so adding getDefaultCapacity new
        // ones evicts uj first, deleting its file with a DELETED broadcast carrying its URI.
        for (int i = 0; i < getDefaultCapacity(); i++) {
            cache.setItemProgress("w" + i, 0);
        }
        ServiceHost.idle();
        assertFalse(cache.hasCacheItem("uj") || file.exists());
        assertEquals("uj", sent("DELETED").getStringExtra(EXTRA_FROM_URI));
    }
}

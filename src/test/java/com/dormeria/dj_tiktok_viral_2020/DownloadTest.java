/*
 * Drives real downloads from AudioCacheService through FileDownloader against a local HttpServer
 * under Robolectric. The server sends a fixed random 300,000 byte body with a settable content
 * type and status, counts requests, and can hold /slow.mp3 after its first 1000 bytes until
 * released. receiver records short action names and intents of the cache and downloader broadcasts
 * and snapshots the progress notification. Tests check item status, file contents, broadcast
 * order, notifications, started services and whether the service left the foreground.
 */
package com.dormeria.dj_tiktok_viral_2020;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] body = new byte[300_000];
    private final List<String> actions = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * hit opens once /slow.mp3 has sent its first bytes; release lets that response finish.
     */
    private final CountDownLatch hit = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server thread reads these while the test thread changes them between
     * requests.
     */
    private volatile String type = "audio/mpeg";
    private volatile int code = 200;
    private HttpServer server;
    private ServiceHost host = new ServiceHost();
    private AudioCacheService service;
    private Notification progressShown;

    @Before
    public void setUp() throws IOException {
        // Seeded, so the body is the same on every run.
        new Random(1).nextBytes(body);
        // Port 0 takes any free port on the loopback address; url reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 means no response body, used for every non-200 answer; 200 announces
            // the full 300,000 bytes.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Returning inside the try still closes the stream, ending the exchange with no
                // body.
                if (code != 200) return;
                out.write(body, 0, 1000);
                // Flushed before blocking on /slow.mp3, so the first 1000 bytes reach the client
                // while the rest waits.
                out.flush();
                if (exchange.getRequestURI().getPath().equals("/slow.mp3")) {
                    hit.countDown();
                    // Waits at most 10 seconds, then sends the rest anyway.
                    release.await(10, SECONDS);
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        service = host.create(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(AudioCacheService.BROADCAST_PREFIX + a);
        }
        filter.addAction(FileDownloader.BROADCAST_PROGRESS);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // LocalBroadcastManager's instance outlives the test, so both receivers are taken off it.
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        // Lets a held /slow.mp3 response finish before the server is stopped with no delay.
        release.countDown();
        server.stop(0);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, e.g. a name ending in .DOWNLOADED becomes
            // DOWNLOADED, so tests compare short names.
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
            received.add(intent);
            if (intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS)) {
                // Read when each progress broadcast arrives, so after a download it holds the
                // notification as of the last one.
                progressShown = shadowOf((NotificationManager) app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Asserts the item is queued first, then runs the one started downloader intent and idles so
     * its broadcasts arrive; returns the cache's file path for the URL.
     */
    private String downloadAndRun(String path) {
        assertTrue(service.download(url(path)));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url(path)).status);
        host.run(nextStarted());
        ServiceHost.idle();
        return service.getFilePath(url(path));
    }

    @Test
    public void downloadFetchesIntoTheCacheShowingProgressThenSavesAndLeavesForeground() throws IOException {
        // Registers an empty map of capacity 16 under dl.cache, so the active file starts empty.
        AudioCacheService.registerCache("dl.cache", new AudioCacheMap(16, null));
        service.setActiveFile("dl.cache");
        String path = downloadAndRun("/song.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url("/song.mp3")).status);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(actions.indexOf("DOWNLOADING") >= 0 && actions.indexOf("DOWNLOADING") < actions.indexOf("DOWNLOADED"));
        // The last progress shown is 300000 of 300000, the whole body.
        assertEquals(body.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(body.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // After the download, the service starts a save naming the active file in EXTRA_FILENAME.
        assertEquals("dl.cache", nextStarted().getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUriWithItsFileIsAlreadyInCacheWithoutARequest() {
        String path = downloadAndRun("/song.mp3");
        actions.clear();
        // Same URI again: answered with ALREADY_IN_CACHE only, the same path, no started service
        // and still one server request.
        assertTrue(service.download(url("/song.mp3")));
        ServiceHost.idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions);
        assertEquals(path, received.get(received.size() - 1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(nextStarted());
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadStartsNothing() {
        // No active network makes download return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/song.mp3")));
        assertNull(nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void actionDownloadSendsTheAutoplayIntentOnceTheFileIsThere() {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("/song.mp3"))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        // Running the download alone sends no broadcast; test.PLAY goes out only once the services
        // started after it have run, and by then the file exists.
        host.run(nextStarted());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        host.runStartedServices();
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(new File(service.getFilePath(url("/song.mp3"))).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningAndTheQueuedDownload() throws InterruptedException {
        // Built directly so start commands can be given explicit start ids, one per intent, in the
        // order the service started them.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String slow = url("/slow.mp3");
        String queued = url("/queued.mp3");
        service.download(slow);
        service.download(queued);
        // Ids 1 and 2: the slow download and the one queued behind it.
        downloader.onStartCommand(nextStarted(), 0, 1);
        downloader.onStartCommand(nextStarted(), 0, 2);
        // Blocks until the server has sent the first 1000 bytes of slow, so it is mid-transfer
        // when cancelled.
        assertTrue(hit.await(10, SECONDS));
        // Cancels in reverse order; ids 3 and 4 deliver the two cancel requests the service
        // started.
        service.cancelDownload(queued);
        service.cancelDownload(slow);
        downloader.onStartCommand(nextStarted(), 0, 3);
        downloader.onStartCommand(nextStarted(), 0, 4);
        // Unblocks the server so the slow response can end.
        release.countDown();
        // Polls up to 1000 times at 10 ms, about 10 seconds, idling the main looper each time so
        // broadcasts reach the cache, until the queued item shows CANCELLED.
        for (int i = 0; i < 1000 && service.getCacheItem(queued).status != CacheItem.Status.CANCELLED; i++) {
            Thread.sleep(10);
            ServiceHost.idle();
        }
        downloader.onDestroy();
        for (String uri : new String[] {slow, queued}) {
            assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
            // Neither the final file nor its .part file is left.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        }
        // Only slow was requested; the queued download never reached the server.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlOr404AnswerIsAnErrorWithItsMessage() {
        // An HTML content type is refused even with status 200 and a .mp3 path.
        type = "text/html; charset=utf-8";
        String page = downloadAndRun("/page.mp3");
        // With 404 the handler sends no body; the type stays HTML, but the message names the
        // status.
        code = 404;
        String missing = downloadAndRun("/missing.mp3");
        List<String> messages = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(FileDownloader.BROADCAST_ERROR)) {
                messages.add(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            }
        }
        // Messages come in request order: the refusal names the content type without its
        // parameters after the semicolon, then the HTTP status.
        assertEquals(List.of("Download refused: content type text/html", "Download failed: HTTP 404"), messages);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/page.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/missing.mp3")).status);
        assertFalse(new File(page).exists() || new File(missing).exists());
    }
}

package com.dormeria.dj_tiktok_viral_2020;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a URI into a file of the audio cache, one request at a time on the IntentService worker
 * thread, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast.
 * CANCEL is caught in onStartCommand on the main thread, so it reaches a running download as well
 * as queued ones.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.dormeria.dj_tiktok_viral_2020.FileDownloader.";

    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_ACCEPT_HEADER = "com.dormeria.dj_tiktok_viral_2020.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dormeria.dj_tiktok_viral_2020.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * PROGRESS is sent for the first bytes, then each time another hundredth of the body (at
     * least this many bytes) has arrived, and for the last bytes.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URI to the time of its last CANCEL. A request is cancelled when it was made at or before
     * that time, so a later request for the same URI still runs. Written on the main thread, read
     * on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The CANCEL intent is still queued after it is recorded here, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent.getAction() != null) {
            return;
        }

        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long requestTime = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);

        if (isCancelled(fromUri, requestTime)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, intent);

        File file = new File(toPath);

        // Without overwrite, a file already at the path is kept as the download.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(intent);
            return;
        }

        // The body goes to a part file that replaces the path only once it is complete.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();

            if (code < 200 || code > 299) {
                broadcastError(intent, getString(R.string.download_error_http, code));
                return;
            }

            String contentType = connection.getContentType();
            List<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.download_error_type, mimeType));
                    return;
                }
            }

            long total = connection.getContentLength();
            long step = Math.max(total / 100, PROGRESS_STEP);
            long count = 0;
            long nextProgress = 0;
            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {

                int read;
                while ((read = in.read(buffer)) != -1) {

                    if (isCancelled(fromUri, requestTime)) {
                        break;
                    }

                    out.write(buffer, 0, read);
                    count += read;

                    if (count >= nextProgress || count == total) {
                        broadcastProgress(intent, count, total);
                        nextProgress = count + step;
                    }
                }
            }

            if (isCancelled(fromUri, requestTime)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }

            if (!partFile.renameTo(file)) {
                partFile.delete();
                broadcastError(intent, getString(R.string.download_error, toPath));
                return;
            }

            broadcastDownloaded(intent);

        } catch (IOException e) {
            partFile.delete();
            broadcastError(intent, getString(R.string.download_error, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    /**
     * Every broadcast names the URI, the path and the cache file of the request.
     */
    private Intent newBroadcast(String action, Intent request) {

        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));

        return broadcast;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long count, long total) {

        Intent broadcast = newBroadcast(BROADCAST_PROGRESS, request);

        broadcast.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, count);
        broadcast.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(Intent request) {

        Intent broadcast = newBroadcast(BROADCAST_DOWNLOADED, request);

        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent =
                request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {

        Intent broadcast = newBroadcast(BROADCAST_ERROR, request);

        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(broadcast);
    }
}

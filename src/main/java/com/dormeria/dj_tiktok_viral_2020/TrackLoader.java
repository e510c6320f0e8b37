/*
 * Turns each load request into a download on the bound cache service and routes the service's
 * local broadcasts back to the listener that asked. Requests made before the bind completes are
 * queued as Runnables and replayed on connect. Running loads are kept in a map keyed by resolved
 * URI until a result, error or cancel broadcast removes them. The constructor registers the
 * receiver and starts the bind, and release undoes both.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the players' tracks through the audio cache: binds AudioCacheService, makes CACHE_FILE its
 * active file so downloads persist between runs, and reports each track's file, or why there is
 * none, to the listener of its load.
 */
public class TrackLoader {

    /**
     * A listener gets onResult with the local file path, or onError with the item's filename and a
     * negative code: -1 for an address that won't parse or an ERROR or CANCELLED status, and -3
     * when download returned false.
     */
    public interface ResultListener {
        void onResult(LoadResult loadResult);

        void onError(String filename, int code);
    }

    /**
     * Passed to setActiveFile on each connect, before any load reaches the service.
     */
    static final String CACHE_FILE = "audio_cache";

    private final Context context;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Null until the service connects and again after it disconnects; load treats null as the
     * signal to queue.
     */
    private AudioCacheCallback cache;

    /**
     * Loads asked for before the bind completed.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * Running loads by URI.
     */
    private final Map<String, Load> loads = new HashMap<>();

    private static final class Load {
        final AudioItem item;
        final ResultListener listener;

        Load(AudioItem item, ResultListener listener) {
            this.item = item;
            this.listener = listener;
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the service's ServiceBinder, and getService returns the
            // running instance, so calls below go straight to it.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();

            service.setActiveFile(CACHE_FILE);
            // Set only after setActiveFile and before the waiting loads run: each replayed load
            // calls load again, which with cache still null would add to waiting while it is being
            // iterated and throw ConcurrentModificationException.
            cache = service;

            for (Runnable load : waiting) {
                load.run();
            }
            // Cleared after the loop rather than by removing during it, which the for-each
            // iterator would reject.
            waiting.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Loads asked for from now on wait in waiting until a new connection; entries already
            // in loads stay, and the receiver is still registered to answer them.
            cache = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);

                // A status change ends a load only for ERROR or CANCELLED; any other status is
                // ignored here and the load stays in the map.
                if (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status)) {
                    // Status broadcasts name the item by RESULT_EXTRA_FILE, not EXTRA_FROM_URI;
                    // remove returns null for an item this loader did not start, which is then
                    // ignored.
                    Load load = loads.remove(intent.getStringExtra(AudioCacheService.RESULT_EXTRA_FILE));

                    if (load != null) {
                        load.listener.onError(load.item.filename, -1);
                    }
                }
            } else {
                // ALREADY_IN_CACHE or DOWNLOADED
                Load load = loads.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));

                if (load != null) {
                    // The result carries the local file path from EXTRA_TO_PATH.
                    load.listener.onResult(new LoadResult(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
                }
            }
        }
    };

    public TrackLoader(Context context) {
        this.context = context;

        broadcastManager = LocalBroadcastManager.getInstance(context);

        // Listens for exactly the three actions handled in receiver; CATEGORY_DEFAULT lets
        // broadcasts sent with that category match, since all of an intent's categories must be in
        // the filter.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // BIND_AUTO_CREATE creates the service if needed; the connection callback comes later, so
        // early load calls go to waiting.
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The address of a track: its file entry resolved against the setting tracks_url. An
     * absolute entry stays as it is.
     */
    static String resolve(Context context, AudioItem item) throws MalformedURLException {
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("tracks_url", context.getString(R.string.tracks_url));

        return new URL(new URL(base), item.url).toString();
    }

    public void load(final AudioItem item, final ResultListener listener) {
        // Queued loads keep their item and listener and are run in request order on connect, after
        // setActiveFile.
        if (cache == null) {
            waiting.add(new Runnable() {
                @Override
                public void run() {
                    load(item, listener);
                }
            });
            return;
        }

        String uri;

        try {
            uri = resolve(context, item);
        } catch (MalformedURLException e) {
            listener.onError(item.filename, -1);
            return;
        }

        // Stored before download starts, so any answer for this URI finds the entry; a second load
        // of the same URI replaces the earlier entry, whose listener then hears nothing.
        loads.put(uri, new Load(item, listener));

        // false: offline, nothing was started
        if (!cache.download(uri)) {
            // Taken out again so the map holds only loads that were actually started.
            loads.remove(uri);
            listener.onError(item.filename, -3);
        }
    }

    public void release() {
        broadcastManager.unregisterReceiver(receiver);
        // Undoes the receiver registration and the bind from the constructor; call it once, as
        // unbinding a connection that is not bound throws IllegalArgumentException.
        context.unbindService(connection);
    }
}

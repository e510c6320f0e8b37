/*
 * Keeps one active in-memory audio cache map, tied to a cache file name, and coordinates separate
 * services that load, save and update cache files and download audio into them. Clients call the
 * public methods through the binder or send start intents. Work goes out to the helper services as
 * intents, and results come back as local broadcasts caught by the four inner receivers. Those
 * receivers update the shared state (currentFilename, loadingFilename, savingFilename,
 * queuedFilename, pendingDownloads, foregroundCount) and re-broadcast results under the AudioCache
 * broadcast actions. A static registry maps file names to maps so a map can be reused instead of
 * reloaded. startDownload raises a foreground count that download results lower; at zero the cache
 * is saved if changed and foreground mode ends.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service  implements AudioCacheCallback {

    /**
     * Handles result broadcasts from the saver. Each branch acts only when the broadcast names the
     * file in savingFilename, so a late result for an earlier save of another name is ignored.
     * SAVED, CANCELLED and ERROR all end by clearing savingFilename and starting a queued load, if
     * there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;
            String fileName;

            action = intent.getAction();

            if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // savingFilename is set by startSaver just before the saver starts, so this match
                // ties the result to the most recent save request.
                if (fileName != null && fileName.equals(savingFilename)) {

                    // hasUnsavedChanges compares lastChangeTime with this value. For example, a
                    // change stamped 1000 and this save stamped 1500 give no unsaved changes,
                    // until a status change at 1600 makes them unsaved again.
                    lastSaveTime = System.currentTimeMillis();

                    notifySaved(fileName);

                    // Clearing the name lets startSaver schedule this same file again, because
                    // startSaver refuses a name equal to savingFilename.
                    savingFilename = "";

                    // A non-empty queuedFilename is loaded once the save has finished, and the
                    // queue is then emptied so the load is not started twice.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // A cancelled save leaves lastSaveTime unchanged, so hasUnsavedChanges keeps
                // reporting the changes as unsaved.
                fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFilename)) {

                    notifyCancelled(fileName);

                    // Clear the saving state even though we cancelled, so a queued load can start.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // An error also leaves lastSaveTime unchanged, so a later saveIfChanged tries the
                // save again.
                fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFilename)) {

                    // notifyError carries an empty RESULT_EXTRA_FILE rather than the file name, so
                    // listeners cannot tell from it which save failed.
                    notifyError();

                    // Clear the saving state even though we encountered an error, so a queued
                    // load can start.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }

            }
        }
    }


    /**
     * Handles loader results in two modes, chosen by AUDIOCACHE_EXTRA_MERGE_AND_DELETE on the
     * broadcast. A plain load completes the switch to currentFilename that selectCache began. A
     * merge, started by mergeAndDelete, folds another cache file into the active map and then
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            action = intent.getAction();

            if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A LOADED broadcast without a name cannot be matched to a map, so it is dropped
                // in both modes.
                if (fileName == null || fileName.length() == 0) {
                    // Nothing to do.
                    return;
                }

                // Merge mode does not look at loadingFilename, because mergeAndDelete starts the
                // loader directly without setting it.
                if (intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, false)) {

                    boolean merged = false;

                    if (fileName != null && fileName.length() > 0) {

                        // A merge of the active file into itself is skipped. merged stays false,
                        // so nothing is broadcast.
                        if (!fileName.equals(currentFilename)) {

                            // If no map is registered under the loaded name, there is nothing to
                            // merge and the broadcast is ignored.
                            AudioCacheMap cache = getCacheMap(fileName);

                            if (cache != null) {

                                // The adopted map gets this service's listeners, so its deletions
                                // and status changes reach the broadcasts and lastChangeTime.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                // The loaded map takes in the entries of the active map and then
                                // replaces it as the active map. The identity check avoids merging
                                // a map into itself.
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }

                                // The merged map is registered under the active name, so a later
                                // save or selectCache for currentFilename finds the merged
                                // entries.
                                currentCache = cache;
                                registerCache(currentFilename, currentCache);

                                // Delete the file.
                                File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the merged cache file is looked
                                // for.
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // Deletion runs through FileDeleter, and its result is
                                    // ignored. The file is marked not found below in any case, so
                                    // it is never merged again.
                                    FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {

                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                    // Nothing to do.
                                                }
                                            });
                                    deleter.execute(filePath);
                                }

                                // Mark the name as not found in the SharedPreferences so we don't
                                // merge it again.
                                markNotFound(AudioCacheService.this, fileName);

                                // Removing the registry entry means a later getCacheMap for this
                                // name returns null, and selecting it would start a fresh load.
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }

                                merged = true;
                            }
                        }
                    }

                    // The change time is bumped so hasUnsavedChanges turns true and the next
                    // saveIfChanged writes the merged map under currentFilename.
                    if (merged) {

                        lastChangeTime = System.currentTimeMillis();

                        notifyLoaded(fileName);

                        // Don't change the state of loadingFilename.
                    }
                } else {

                    // A plain load is accepted only if its file is still the active one. If
                    // setActiveFile has moved on to another name since, the result is ignored.
                    if (fileName.equals(currentFilename)) {

                        // By now loadingFilename still equals fileName, so if no map is
                        // registered, the startLoader call inside selectCache returns at once
                        // instead of loading again. A registered map that differs from the active
                        // one takes in the entries gathered during the load and becomes active.
                        selectCache(fileName, true);

                        if (fileName.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        notifyLoaded(fileName);

                        // Cleared only after selectCache, so the startLoader guard described above
                        // stays in force during that call.
                        loadingFilename = "";
                    }
                }

            } else if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Only the load in progress counts; a cancellation for any other name is dropped
                // without a broadcast.
                if (fileName != null) {

                    if (fileName.equals(loadingFilename)) {

                        notifyCancelled(fileName);

                        loadingFilename = "";
                    }
                }

            } else if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // In merge mode the missing file is remembered through markNotFound, so
                // mergeAndDelete will not ask for it again.
                if (intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, false)) {

                    // The file doesn't exist, so mark it in SharedPreferences as 'not found' so
                    // we don't try it again.
                    markNotFound(AudioCacheService.this, fileName);

                } else {

                    // In plain mode a missing file is reported as a general error but is not
                    // marked not found, so a later load of the same name is attempted again.
                    if (fileName != null) {

                        if (fileName.equals(loadingFilename)) {

                            notifyError();

                            loadingFilename = "";
                        }
                    }
                }

            } else if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A failed merge is silently ignored and not marked not found, so a later
                // mergeAndDelete of the same name tries again.
                if (intent.getBooleanExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, false)) {

                    // Nothing to do.

                } else {

                    if (fileName != null) {

                        if (fileName.equals(loadingFilename)) {

                            notifyError();

                            loadingFilename = "";
                        }
                    }
                }

            }
        }
    }


    /**
     * Handles results from the updater that updateLater starts to record a finished download into
     * a cache file other than the active one. EXTRA_KEY holds the source URI of the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            action = intent.getAction();

            if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);
                PendingIntent autoStartIntent = null;
                String newPath = null;

                // Without a key nothing can be matched or broadcast, so an autoplay intent
                // attached to such a broadcast is not sent either.
                if (key == null || key.length() == 0) {
                    // No point in processing if we don't have a key.
                    return;
                }

                newPath = intent.getStringExtra(EXTRA_PATH);

                // The autoplay PendingIntent is sent before any bookkeeping. A CanceledException
                // means its target no longer accepts it, and the broadcast is still processed.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                    autoStartIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    if (autoStartIntent != null) {

                        try {

                            autoStartIntent.send();

                        } catch (PendingIntent.CanceledException cancelled) {

                            // Nothing to do.
                        }
                    }

                }

                // Only a URI that is still in pendingDownloads lowers foregroundCount. If the
                // downloader receiver already removed it, the else branch below runs and only the
                // DOWNLOADED broadcast goes out.
                if (isDownloadPending(key)) {

                    // Deregister the pending status.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        // The set goes back to null when it becomes empty; isDownloadPending and
                        // addPendingDownload both handle null.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Notify.
                    notifyDownloaded(key, newPath);

                    // We don't need a visible notification in the status bar anymore.
                    foregroundCount--;
                    // The count is floored at zero. When it reaches zero the cache is saved if it
                    // has changes, and stopForeground(true) also removes the download
                    // notification.
                    if (foregroundCount <= 0) {
                        // But don't go negative.
                        foregroundCount = 0;
                        // Save the cache to disk.
                        saveIfChanged();
                        // Stop being a foreground service.
                        stopForeground(true);
                    }
                } else {

                    // Not a download of this service, but notify that the item was downloaded.
                    notifyDownloaded(key, newPath);
                }
            } else if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // This is a cancellation.

                String key = intent.getStringExtra(EXTRA_KEY);

                // Unlike SAVED, a cancellation sends no broadcast of its own; it only releases the
                // pending status and the foreground count.
                if (key != null && key.length() > 0) {

                    // We only care if this was our request.

                    if (isDownloadPending(key)) {

                        // Deregister the pending status.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // We don't need a visible notification in the status bar anymore.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            // But don't go negative.
                            foregroundCount = 0;
                            // Save the cache to disk.
                            saveIfChanged();
                            // Stop being a foreground service.
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra(EXTRA_KEY);

                // An updater error is handled like a cancellation: it is not re-broadcast to
                // listeners, and only the bookkeeping is released.
                if (key != null && key.length() > 0) {

                    // We only care if this was our request.

                    if (isDownloadPending(key)) {

                        // Deregister the pending status.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // We don't need a visible notification in the status bar.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            // But don't go negative.
                            foregroundCount = 0;
                            // Save the cache to disk.
                            saveIfChanged();
                            // Stop being a foreground service.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles downloader broadcasts. EXTRA_AUDIO_CACHE_FILENAME names the cache file that was
     * active when the download or cancellation was requested. Events for other cache files are
     * still handled when the active map holds an item for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action;

            action = intent.getAction();

            // Check if this message pertained to the current file.
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // When no file has been chosen, currentFilename is "" and startDownload sends "" in
            // the broadcast. "".equals("") then counts those downloads as being for the current
            // file.
            final boolean isForCurrentFile =
                    fileName != null && fileName.equals(currentFilename);

            if ("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                // Progress for a URI that belongs neither to the active file nor to the active map
                // is of no interest here.
                if (!isForCurrentFile && !currentCache.hasItem(fromUri)) {
                    return;
                }

                String savedPath = intent.getStringExtra(EXTRA_TO_PATH);

                // The URI is added to pendingDownloads here as well. The set ignores duplicates,
                // so a download started by startDownload is not counted twice.
                currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // Track this as a pending download of this service.
                addPendingDownload(fromUri);

                notifyDownloading(fromUri, savedPath);

            }

            if ("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                // The item is updated in the active map when it belongs to the active file or is
                // already present in it.
                if (isForCurrentFile || currentCache.hasItem(fromUri)) {

                    String savedPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The flag set here is the one deleteCache clears after removing the file. It
                    // marks the downloaded file as present.
                    currentCache.setFlag(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoStartIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoStartIntent != null) {
                            try {
                                autoStartIntent.send();
                            } catch (PendingIntent.CanceledException cancelled) {
                                // Nothing to do.
                            }
                        }
                    }

                    boolean wasPending = false;

                    // Downloads that belong to the active file lower the count even if they were
                    // never added to pendingDownloads.
                    if (isForCurrentFile) {
                        // All downloads of the current file lower the foreground count.
                        wasPending = true;
                    } else {
                        // Not the current file. In this case, only download requests that
                        // originated from this service lower the foreground count.
                        if (isDownloadPending(fromUri)) {
                            wasPending = true;
                        }
                    }

                    // Deregister the pending status.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    notifyDownloaded(fromUri, savedPath);

                    if (wasPending) {
                        // We don't need a visible notification in the status bar.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            // But don't go negative.
                            foregroundCount = 0;
                            // Save the cache to disk.
                            saveIfChanged();
                            // Stop being a foreground service.
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is handed to the updater so that file records
                // the new path. updateLater ignores the call when fileName, fromUri or the path is
                // empty.
                if (!isForCurrentFile) {

                    String savedPath = intent.getStringExtra(EXTRA_TO_PATH);

                    updateLater(fileName, fromUri, savedPath, intent);
                }

            } else if ("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (isForCurrentFile || currentCache.hasItem(fromUri)) {

                    // The byte counts default to 0 when the extras are absent.
                    long byteCount = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);

                    long byteTotal = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    String fullPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Only the last path segment is shown. For example, "/a/b/song.mp3" becomes
                    // "song.mp3", "x\\y.mp3" becomes "y.mp3", and "track" stays "track".
                    if (fullPath == null) {
                        fullPath = "";
                    } else {
                        // Show only the file name part of the path.
                        int nameStart = fullPath.lastIndexOf('/');
                        if (nameStart < 0) {
                            nameStart = fullPath.lastIndexOf('\\');
                        }

                        if (nameStart >= 0) {
                            fullPath = fullPath.substring(nameStart + 1);
                        }
                    }

                    // The (int) casts keep only the low 32 bits, so byte counts above 2147483647
                    // wrap around in the progress bar.
                    Notification notification = getNotificationBuilder()
                                                        .setContentText(fullPath)
                                                        .setProgress(
                                                            (int) byteTotal,
                                                            (int) byteCount,
                                                            false)
                                                        .build();

                    // This is the same notification id that startForeground uses, so progress
                    // updates replace the foreground notification instead of adding a second one.
                    notificationManager.notify(
                        R.id.audio_download_notification,
                        notification);
                }

            } else if ("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (isForCurrentFile || currentCache.hasItem(fromUri)) {

                    // The status is set before the pending check, so the active map shows
                    // CANCELLED even when the count is not lowered.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean wasPending = false;

                    if (isForCurrentFile) {
                        // All downloads of the current file lower the foreground count.
                        wasPending = true;
                    } else {
                        // Not the current file. In this case, only download requests that
                        // originated from this service lower the foreground count.
                        if (isDownloadPending(fromUri)) {
                            wasPending = true;
                        }
                    }

                    if (wasPending) {
                        // Deregister the pending status.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // We don't need a visible notification in the status bar.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            // But don't go negative.
                            foregroundCount = 0;
                            // Save the cache to disk.
                            saveIfChanged();
                            // Stop being a foreground service.
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }

                if (isForCurrentFile || currentCache.hasItem(fromUri)) {

                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // A non-empty error message from the downloader is forwarded as is. Otherwise
                    // a generic error broadcast with an empty RESULT_EXTRA_FILE is sent.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (error != null && error.length() > 0) {
                        notifyErrorMessage(error);
                    } else {
                        notifyError();
                    }

                    boolean wasPending = false;

                    if (isForCurrentFile) {
                        // All downloads of the current file lower the foreground count.
                        wasPending = true;
                    } else {
                        // Not the current file. In this case, only download requests that
                        // originated from this service lower the foreground count.
                        if (isDownloadPending(fromUri)) {
                            wasPending = true;
                        }
                    }

                    if (wasPending) {
                        // Deregister the pending status.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // We don't need a visible notification in the status bar.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            // But don't go negative.
                            foregroundCount = 0;
                            // Save the cache to disk.
                            saveIfChanged();
                            // Stop being a foreground service.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * These extra keys are shared with the loader, saver, updater and downloader services and with
     * the clients, so both sides of each intent must use the same strings.
     */
    static final String EXTRA_KEY = "com.dormeria.dj_tiktok_viral_2020.extra.KEY";
    static final String EXTRA_FILENAME =
            "com.dormeria.dj_tiktok_viral_2020.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.dormeria.dj_tiktok_viral_2020.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_PATH = "com.dormeria.dj_tiktok_viral_2020.extra.PATH";
    static final String EXTRA_STATUS =
            "com.dormeria.dj_tiktok_viral_2020.extra.STATUS";
    static final String EXTRA_ONLY_IF_CHANGED =
            "com.dormeria.dj_tiktok_viral_2020.extra.ONLY_IF_CHANGED";
    static final String EXTRA_FROM_URI = "com.dormeria.dj_tiktok_viral_2020.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.dormeria.dj_tiktok_viral_2020.extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = "com.dormeria.dj_tiktok_viral_2020.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.dormeria.dj_tiktok_viral_2020.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.dormeria.dj_tiktok_viral_2020.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT =
            "com.dormeria.dj_tiktok_viral_2020.extra.AUTOPLAY_INTENT";
    static final String EXTRA_PROGRESS_BYTES =
            "com.dormeria.dj_tiktok_viral_2020.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.dormeria.dj_tiktok_viral_2020.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE =
            "com.dormeria.dj_tiktok_viral_2020.extra.ERROR_MESSAGE";

    static final String ACTION_LOAD_CACHE =
        "com.dormeria.dj_tiktok_viral_2020.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SAVE_CACHE =
        "com.dormeria.dj_tiktok_viral_2020.AudioCache.action.SAVE_CACHE";

    static final String ACTION_SET_ITEM =
        "com.dormeria.dj_tiktok_viral_2020.AudioCache.action.SET_ITEM";

    static final String ACTION_DELETE =
        "com.dormeria.dj_tiktok_viral_2020.AudioCache.action.DELETE";
    static final String ACTION_DOWNLOAD =
        "com.dormeria.dj_tiktok_viral_2020.AudioCache.action.DOWNLOAD";

    /**
     * Set by mergeAndDelete on the loader intent. The loader receiver checks it on LOADED,
     * FILE_NOT_FOUND and ERROR to tell merges from plain loads.
     */
    static final String AUDIOCACHE_EXTRA_MERGE_AND_DELETE =
        "com.dormeria.dj_tiktok_viral_2020.extra.MERGE_AND_DELETE";


    /**
     * Every broadcast this service sends to its clients uses an action built from this prefix.
     */
    static final String BROADCAST_PREFIX =
            "com.dormeria.dj_tiktok_viral_2020.AudioCache.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

    /**
     * Carries the URI or file name in ERROR and STATUS_CHANGE broadcasts. notifyError sends it as
     * an empty string.
     */
    static final String RESULT_EXTRA_FILE = "com.dormeria.dj_tiktok_viral_2020.extra.FILE";



    /**
     * An empty currentFilename means no cache file has been chosen yet. setActiveFile then merges
     * instead of saving.
     */
    private String currentFilename = "";
    /**
     * loadingFilename and savingFilename stay null until onCreate registers the receivers and sets
     * them to "". equals(null) is false, so the guards still work before that.
     */
    private String loadingFilename;
    private String savingFilename;
    /**
     * Loaded by the saver receiver once a save ends. startLoader clears it when it starts that
     * same name.
     */
    private String queuedFilename = "";

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager broadcastManager;

    /**
     * Holds the URIs whose downloads this service still tracks. It is null whenever it would be
     * empty.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised by startForegroundNotification and lowered by the receivers and releaseForeground. It
     * is never allowed below zero.
     */
    private int foregroundCount;

    /**
     * lastChangeTime is set by status changes, merges and loads, and lastSaveTime by a successful
     * save. Comparing the two gives hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * The registry is static, so it is shared by all instances of this service and keeps its maps
     * after onDestroy. ConcurrentHashMap rejects null keys and values, and registerCache guards
     * against both.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * When set, it receives every status change after the local broadcast has been sent.
     */
    private AudioCacheCallback.StatusListener externalListener;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }


    /**
     * Each call raises the count, but all calls share one notification id, so there is at most one
     * foreground notification however many downloads are counted.
     */
    private void startForegroundNotification(Notification notification) {

        foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Gives back the count of a startDownload call that started no download.
     */
    private void releaseForeground() {

        // Unlike the download result paths, this does not save the cache when the count reaches
        // zero.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            stopForeground(true);
        }
    }


    /**
     * Passing a null map removes the name. An empty or null name is ignored, so the unnamed
     * startup map is never registered.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {

        if (filename == null || filename.length() == 0) {
            return;
        }

        // Lazy initialization.
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry == null) {
            return;
        }

        if (cache == null) {
            cacheRegistry.remove(filename);
        } else {
            cacheRegistry.put(filename, cache);
        }
    }


    /**
     * Returns null for an empty name or before the first registration.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }


    /**
     * The preference file is named after this class, and the key is "notfound_" followed by the
     * file name. apply() writes in the background, so the flag is visible in memory at once.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename == null || filename.length() == 0) {
            return;
        }

        SharedPreferences preferences =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                preferencesEditor.putBoolean(
                        "notfound_" + filename,
                        true);
                preferencesEditor.apply();
            }
        }
    }


    /**
     * Receives deletion results from the maps. A failed delete becomes an error broadcast with the
     * path inserted into the unable_to_delete_file string.
     */
    private AudioCacheMap.MapListener deleteListener = new AudioCacheMap.MapListener() {

        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {

            if (success) {
                notifyDeleted(fromUri, toPath);
            } else {
                String message = getString(R.string.unable_to_delete_file, toPath);
                notifyErrorMessage(fromUri, message);
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set here.
     * statusListener is declared further down and is still null at this point, which is why
     * onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);


    /**
     * Hands a save to the saver service. The map is registered under the name first because only
     * the name travels in the intent.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {

        if (fileName == null || fileName.length() == 0 || cache == null) {
            return;
        }

        // If we're already saving this file, there's no point in scheduling it again.
        if (fileName.equals(savingFilename)) {
            // A second request for a name already being saved is dropped until the saver receiver
            // clears savingFilename.
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        registerCache(fileName, cache);

        saverIntent.putExtra(EXTRA_FILENAME, fileName);

        // Saving a different name while a save is running replaces savingFilename, so the result
        // of the first save no longer matches and is ignored by the saver receiver.
        savingFilename = fileName;

        // startForegroundService is used for the saver. On Android O and later the started service
        // has to call startForeground itself shortly after starting.
        ContextCompat.startForegroundService(this, saverIntent);

        return;
    }


    /**
     * If no map is registered for the name, a load starts and a fresh empty map becomes active,
     * or the current one stays if mergeWithCurrent is set. Those entries are merged into the
     * loaded map when LOADED arrives. A registered map is adopted at once and merged only if
     * mergeWithCurrent is set.
     */
    private void selectCache(String fileName, boolean mergeWithCurrent) {

        AudioCacheMap cache = getCacheMap(fileName);

        if (cache == null) {

            if (!mergeWithCurrent) {
                currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            }
            // The map is registered before the load starts, so entries it gains while the load
            // runs stay tied to the name and are merged when LOADED arrives.
            registerCache(fileName, currentCache);

            currentCache.statusListener = statusListener;

            // LOADED comes back asynchronously, after currentFilename has been set below, so the
            // loader receiver's name check sees the new name.
            startLoader(fileName);

        } else {

            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (mergeWithCurrent) {
                if (currentCache != null) {
                    if (cache != currentCache) {
                        cache.mergeFrom(currentCache);
                    }
                }
            }

            // The adopted map replaces the active one without any load.
            currentCache = cache;
        }

        currentFilename = fileName;

        return;
    }


    /**
     * Saves the active map under currentFilename only when there have been changes since the last
     * successful save.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            startSaver(currentFilename, currentCache);
        }
    }


    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }


    private void notifyAlreadyInCache(String fromUri, String toPath) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_ALREADY_IN_CACHE);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FROM_URI, fromUri);
        notification.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(notification);
    }


    /**
     * The builder is created once and reused. Text and progress set by earlier calls carry over
     * into later builds unless they are overwritten. The channel id must match the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            Context context = getApplicationContext();

            String notificationText = getString(R.string.status_downloading);

            notificationBuilder = new NotificationCompat.Builder(
                                        context,
                                        "audio_cache")
                                          .setContentTitle(notificationText)
                                          .setCategory(Notification.CATEGORY_SERVICE)
                                          .setSmallIcon(android.R.drawable.stat_sys_download)
                                          .setTicker("")
                                          .setOnlyAlertOnce(true)
                                          .setOngoing(true)
                                          .setShowWhen(false);
        }

        return notificationBuilder;
    }


    /**
     * The active map is saved under whatever name is given, so ACTION_SAVE_CACHE with another name
     * writes the active entries into that file.
     */
    private void saveCurrentCache(String fileName) {
        startSaver(fileName, currentCache);
    }


    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A second request for the name already loading is dropped. The name is not checked against
     * currentFilename, so a load for an inactive file can still be started.
     */
    final void startLoader(String fileName) {

        if (fileName == null || fileName.length() == 0) {
            return;
        }

        // Already loading this file.
        if (fileName.equals(loadingFilename)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        loaderIntent.putExtra(EXTRA_FILENAME, fileName);

        loadingFilename = fileName;

        // The loader is started with plain startService, unlike the saver and the updater.
        startService(loaderIntent);

        if (fileName.equals(queuedFilename)) {
            queuedFilename = "";
        }

        return;
    }


    /**
     * Every status change in the active map marks the cache as changed, broadcasts STATUS_CHANGE
     * and then informs externalListener.
     */
    private AudioCacheCallback.StatusListener statusListener =
            new AudioCacheCallback.StatusListener() {

        @Override
        public void onStatusChanged(String fileName, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            notifyStatusChanged(fileName, status);

            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };


    /**
     * These setters write to the active map and do nothing after onDestroy has set currentCache to
     * null.
     */
    @Override
    public final void setItemProgress(String fileName, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(
                    String fileName, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgress(fileName, progress, status);
        }
    }

    public final void setItemStatus(String fileName, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fileName, status);
        }
    }


    public final void setItemFlag(String fileName, boolean isReady) {
        if (currentCache != null) {
            currentCache.setFlag(fileName, isReady);
        }
    }


    /**
     * Starts the updater to record a download in a cache file other than the active one. It needs
     * all three of the cache name, the URI and the path, otherwise nothing is sent.
     */
    private void updateLater(String cacheFileName, String key, String path, Intent intent) {

        if (cacheFileName == null || cacheFileName.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) {
            return;
        }

        // Let the updater record the download in the cache file it belongs to.
        Intent updaterIntent = new Intent(
                "com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);

        if (intent != null) {
            // The original broadcast's extras, including any autoplay extras, are copied first, so
            // the three explicit puts below override same-named keys.
            updaterIntent.putExtras(intent.getExtras());
        }

        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        updaterIntent.putExtra(EXTRA_KEY, key);
        updaterIntent.putExtra(EXTRA_PATH, path);

        ContextCompat.startForegroundService(this, updaterIntent);
    }


    /**
     * Every client broadcast carries CATEGORY_DEFAULT. An intent with a category matches only
     * filters that list it, so listeners must add this category, as this service's own filters do.
     */
    private void notifyDownloading(String fromUri, String toPath) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_DOWNLOADING);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FROM_URI, fromUri);
        notification.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(notification);
    }


    final void notifyDownloaded(String fromUri, String toPath) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_DOWNLOADED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FROM_URI, fromUri);
        notification.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(notification);
    }


    private void notifySaved(String fileName) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_SAVED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(notification);
    }


    final void notifyLoaded(String fileName) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_LOADED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(notification);
    }


    final void notifyCancelled(String fileName) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_CANCELLED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(notification);
    }



    /**
     * A null set or a null URI both count as not pending.
     */
    final boolean isDownloadPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    final void notifyDeleted(String fromUri, String toPath) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_DELETED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FROM_URI, fromUri);
        notification.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(notification);
    }


    final void notifyError() {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(RESULT_EXTRA_FILE, "");

        broadcastManager.sendBroadcast(notification);
    }


    /**
     * This overload sends the URI in RESULT_EXTRA_FILE; the private one-argument overload below
     * sends no URI at all.
     */
    final void notifyErrorMessage(String fromUri, String message) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_ERROR_MESSAGE, message);
        notification.putExtra(RESULT_EXTRA_FILE, fromUri);

        broadcastManager.sendBroadcast(notification);
    }


    private void notifyErrorMessage(String message) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(notification);
    }


    /**
     * status must not be null, because its name() is read for the extra.
     */
    private void notifyStatusChanged(String fileName, CacheItem.Status status) {

        Intent notification = new Intent();

        notification.setAction(BROADCAST_STATUS_CHANGE);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_STATUS, status.name());
        notification.putExtra(RESULT_EXTRA_FILE, fileName);

        broadcastManager.sendBroadcast(notification);
    }


    /**
     * Loads an audio cache from its file, merges it with the current cache and deletes the file.
     * @param fileName      Name of the cache file to load.
     */
    public final void mergeAndDelete(String fileName) {
        // fileName must not be null, because its length is read before the null check below. An
        // empty name is ignored.
        if (fileName.length() > 0) {

            boolean isNotFound = false;

            if (fileName != null && fileName.length() > 0) {
                SharedPreferences preferences =
                        getSharedPreferences(
                                AudioCacheService.class.getSimpleName(),
                                MODE_PRIVATE);

                if (preferences != null) {
                    isNotFound = preferences.getBoolean(
                        "notfound_" + fileName, false);
                }

            }

            // A name marked not found by an earlier merge or a missing-file result is skipped
            // without starting the loader.
            if (isNotFound) {
                // We know this file doesn't exist!
                return;
            }

            // The active file is never merged into itself. For other names the result comes back
            // to the merge branch of the loader receiver.
            if (!fileName.equals(currentFilename)) {

                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra(EXTRA_FILENAME, fileName);

                loaderIntent.putExtra(AUDIOCACHE_EXTRA_MERGE_AND_DELETE, true);

                startService(loaderIntent);
            }
        }
    }


    /**
     * fileName must not be null. An empty name changes nothing.
     */
    public final void setActiveFile(String fileName) {

        if (fileName.length() > 0) {

            if (currentCache != null) {

                // If this is the file we're already using, there is nothing to do.
                if (fileName.equals(currentFilename)) {
                    return;
                }

                // No file was loaded before, so keep the entries of the current cache.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }

                // A previous file was loaded, so save its cache to disk before loading our own,
                // regardless of whether it has unsaved changes.
                registerCache(currentFilename, currentCache);

                saveCurrentCache(currentFilename);
            }

            // Reassign and load the new cache.
            selectCache(fileName, false);
        }
    }


    /**
     * Starts downloading a resource into the cache unless it is already there. If it is cached
     * and still exists locally, the broadcast BROADCAST_ALREADY_IN_CACHE is sent instead.
     * @param fromUri           Uri of the resource.
     * @return                  True if the resource was found in the cache, a download was
     *                          started or a download of it is already pending, false otherwise.
     */
    public final boolean startDownload(final String fromUri, final boolean overwriteExisting,
                final boolean autoStart,
                final PendingIntent autoStartIntent) {

        // A download already in progress returns true without raising the foreground count a
        // second time.
        if (isDownloadPending(fromUri)) {
            return true;
        }

        // Foreground mode starts before the arguments are checked, so every early return below
        // must call releaseForeground. For example, an empty URI raises the count from 0 to 1 and
        // then drops it back to 0 and stops foreground.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            releaseForeground();
            return false;
        }

        // Check if the file has already been downloaded and still resides in the cache.
        if (!overwriteExisting && currentCache.isCached(fromUri)) {

            String fullPathFileName = currentCache.getPath(fromUri);

            if (new File(fullPathFileName).exists()) {

                // A cached file that still exists is reported as READY without any network access.
                // If the file is gone, a new download is started.
                currentCache.setStatus(fromUri, CacheItem.Status.READY);

                notifyAlreadyInCache(fromUri, fullPathFileName);

                releaseForeground();
                return true;
            }
        }

        if (ConnectionUtils.isConnected()) {

            currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

            final String fullPathName;
            File file;

            file = new File(currentCache.getDirectory());
            // The result of mkdirs is not checked, so the downloader is started even if the
            // directory could not be created.
            file.mkdirs();

            fullPathName = currentCache.newPath(fromUri);

            // Map the URI to the new path before the download starts.
            currentCache.setPath(fromUri, fullPathName);

            // Start the service for downloading.
            Intent fileDownloader = new Intent(this, FileDownloader.class);

            fileDownloader.putExtra(EXTRA_FROM_URI, fromUri);
            fileDownloader.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
            fileDownloader.putExtra("com.dormeria.dj_tiktok_viral_2020.extra.ACCEPT_HEADER", "audio/*");
            fileDownloader.putExtra(EXTRA_AUTOPLAY, autoStart);

            // The downloader echoes this name back in its broadcasts, where FileDownloaderReceiver
            // compares it with currentFilename.
            fileDownloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            fileDownloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            if (autoStartIntent != null) {
                fileDownloader.putExtra(EXTRA_AUTOPLAY_INTENT,
                        autoStartIntent);
            }

            fileDownloader.putExtra(EXTRA_OVERWRITE, false);

            // Responses of type text/html are listed as unacceptable for the downloader.
            ArrayList<String> excludeMimeTypes = new ArrayList<>();

            excludeMimeTypes.add("text/html");

            fileDownloader.putStringArrayListExtra(
                    "com.dormeria.dj_tiktok_viral_2020.extra.UNACCEPTABLE_MIME_TYPES", excludeMimeTypes);

            startService(fileDownloader);

            // Recording the URI here makes the first check of this method return true for repeated
            // requests. The foreground count stays raised until a downloader result lowers it.
            addPendingDownload(fromUri);

            return true;
        }

        // Without a connection the download is not started and the foreground count is given back.
        releaseForeground();
        return false;
    }



    /**
     * Only QUEUED and DOWNLOADING items are cancelled. The outcome comes back as a CANCELLED
     * downloader broadcast, which updates the status and the foreground count.
     */
    public final void cancelDownload(String fromUri) {

        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return;
        }

        CacheItem.Status status = currentCache.getStatus(fromUri);

        // Only queued or running downloads can be cancelled.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {

            Intent intent = new Intent(
                    "com.dormeria.dj_tiktok_viral_2020.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

            startService(intent);
        }
    }



    /**
     * Deletes the cached file of a resource and marks the resource as not downloaded.
     * @param fromUri       Uri of the resource.
     * @return              True if the resource was cached, false otherwise.
     */
    public final boolean deleteCache(final String fromUri) {

        // A connection is also required, so offline the call returns false and nothing is deleted.
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && ConnectionUtils.isConnected() && currentCache.isCached(fromUri)) {

            final String fullPathName = currentCache.getPath(fromUri);

            if (fullPathName != null && fullPathName.length() > 0) {

                File file = new File(fullPathName);
                if (file.exists()) {

                    FileDeleter deleter = new FileDeleter(
                            new FileDeleter.DeleteCallback() {

                                @Override
                                public void onDeleteResult(boolean deleted) {

                                    // On success the item stays in the map as READY with its flag
                                    // cleared, so a later startDownload fetches it again instead
                                    // of reporting it as cached.
                                    if (deleted) {

                                        currentCache.setFlag(fromUri, false);
                                        currentCache.setStatus(
                                                fromUri, CacheItem.Status.READY);

                                        notifyDeleted(fromUri, fullPathName);

                                    } else {

                                        String message = getString(
                                                R.string.unable_to_delete_file,
                                                fullPathName);

                                        notifyErrorMessage(fromUri, message);
                                    }
                                }
                            });

                    deleter.execute(fullPathName);
                } else {
                    // File already deleted.
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // True is returned whenever the URI was cached, even when its path is empty and
            // nothing was done.
            return true;
        }
        return false;
    }


    @Override
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }


    @Override
    public final boolean hasCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.hasItem(fromUri);
        }
        return false;
    }


    @Override
    public final boolean isCached(final String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }


    @Override
    public final String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }


    @Override
    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }


    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }


    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Get the necessary global identifiers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one in getNotificationBuilder, and low importance keeps the download notification
        // silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or empty cache map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        // Attached here because statusListener was still null when currentCache was first created.
        currentCache.statusListener = statusListener;

        // Each receiver is created and registered only once. The filters list every action its
        // onReceive handles, plus CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {

            // Build an intent filter that selects for only the actions the
            // FileDownloaderReceiver monitors.
            IntentFilter filter =
                new IntentFilter("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver =
                new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            // Build an intent filter that selects for only the actions the
            // AudioCacheSaverReceiver monitors.
            IntentFilter filter =
                    new IntentFilter("com.dormeria.dj_tiktok_viral_2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // No save is running yet.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {

            // Build an intent filter that selects for only the actions the
            // AudioCacheLoaderReceiver monitors.
            IntentFilter filter =
                    new IntentFilter("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // No load is running yet.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {

            // Build an intent filter that selects for only the actions the
            // AudioCacheUpdaterReceiver monitors.
            IntentFilter filter =
                    new IntentFilter("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

        return;
    }


    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onDestroy() {

        // The receivers are unregistered first, so late broadcasts cannot touch state that is
        // cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save runs before currentCache is nulled because startSaver reads it. The map stays
        // reachable through the static registry afterwards.
        saveIfChanged();

        if (currentCache != null) {

            // The map may outlive the service in the static registry, so its listeners are
            // detached and it no longer calls into this instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();

        return;
    }


    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must not be null, because both are dereferenced.
        // START_NOT_STICKY means the system does not restart the service with a null intent.
        String action = intent.getAction();

        if (action.equals(ACTION_LOAD_CACHE)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            // A missing name falls back to the active file. If both are empty, startLoader returns
            // without doing anything.
            if (fileName == null || fileName.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        fileName = currentFilename;
                    }
                }
            }

            startLoader(fileName);

        } else if (action.equals(ACTION_SAVE_CACHE)) {

            String curFilename;

            curFilename = intent.getStringExtra(EXTRA_FILENAME);
            if (curFilename == null || curFilename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        curFilename = currentFilename;
                    }
                }
            }

            // With EXTRA_ONLY_IF_CHANGED set, the save happens only when there are unsaved
            // changes. Without it, the save always happens.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCurrentCache(curFilename);
            }

        } else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // Goes through the same path as the binder call, so the foreground count and pending
            // set are kept the same way.
            startDownload(
			    intent.getStringExtra(EXTRA_FROM_URI),
				intent.getBooleanExtra(EXTRA_OVERWRITE, false),
				intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
				intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (action.equals(ACTION_DELETE)) {
            // The boolean result of deleteCache is not returned to the sender of the intent.
            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return Service.START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        return;
    }


}

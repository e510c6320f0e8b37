/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistStore, can reject it by age, and publishes the result in the static
 * sharedPlaylist. An expand builds a new playlist from that shared one plus four string-array
 * resources and may then save it, while a save writes the shared playlist to a file. Every state
 * change goes through setStatus, which keeps it in a field and in SharedPreferences so other
 * components can poll it with readStatus, and a cancel is acted on in onStartCommand by flagging
 * the volatile fields the worker checks.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610798643_0ea9542ff7_PlaylistManager extends IntentService {
    /**
     * Set in onCreate and used for every outcome broadcast, which stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * sendError and the not-loaded broadcast read this field to fill EXTRA_STATUS, so setStatus
     * must run before them; volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request on the main thread and checked by the worker after a load and before
     * an expand; nothing in this class clears it again for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and save, and kept here so onStartCommand and onDestroy can mark the
     * running read or write cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Builder of the latest expand, kept so a cancel request or onDestroy can stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Input of both EXPAND and SAVE, so a load, an expand or setSharedPlaylist must come before
     * them; being static, it outlives this service instance within the process.
     */
    private static Playlist sharedPlaylist;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private static final String ACTION_PREFIX = "com.dormeria.dj_tiktok_viral_2020.Audioplayer_1610798643_0ea9542ff7.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String EXTRA_PREFIX = "com.dormeria.dj_tiktok_viral_2020.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 86,400,000 ms, the max age a load uses when its intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Puts a max age of 0, which turns the age check in loadPlaylist off, so the one-day default
     * only applies to load intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610798643_0ea9542ff7_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null if the read was cancelled or failed, or the file is stale, missing or
     * unreadable. In each case except cancel, status is set first, so the caller can report it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // now is taken before the read, so time spent reading is not counted in the age.
                long now = System.currentTimeMillis();

                playlistStore.read(this, filename);

                // A cancelled read returns without a status change, leaving LOADING for
                // onHandleIntent to replace with CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - playlistStore.timestamp;

                // Example: a max age of 86,400,000 and a timestamp 90,000,000 ms before now gives
                // age 90,000,000 > max, so STALE; a timestamp later than now gives a negative age,
                // also STALE. A max age of 0 or less skips the check.
                if (maxAgeMillisecs > 0L) {
                    if (age < 0L || age > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);

                        return playlist;
                    }
                }

                playlist = playlistStore.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Status is already FRESH when AudioService.onPlaylistLoaded runs.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Audioplayer_1610798643_0ea9542ff7_PlaylistManager() {
        super("Audioplayer_1610798643_0ea9542ff7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, and every branch there may broadcast
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is not marked cancelled on destroy; in any other state
        // a read or write still in progress is.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // The builder is cancelled only while it is running or pending.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while onHandleIntent is busy with an earlier intent, so a
        // cancel reaches the job in progress instead of waiting behind it. The cancel intent is
        // still passed to super and queued, and onHandleIntent then does nothing with it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                // A null or empty filename skips the read and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        sendError(filename, null);
                    } else if (playlist != null) {
                        // loading completed successfully
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // sharedPlaylist is set before sending so receivers can fetch the
                            // playlist with getSharedPlaylist; the broadcast itself carries only
                            // the filename and id.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loading returned nothing
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // filename was not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // filename may be null here, in which case sendError leaves EXTRA_FILENAME
                    // out.
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;
                // Expands whatever the last load or expand published; with nothing there the
                // request ends in ERROR_EXPANDING and an error without filename or id.
                Playlist toExpand = sharedPlaylist;

                if (toExpand != null) {
                    String playlistId = toExpand.id;

                    // All four ids default to 0 when missing, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply each one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename disables saving even when the flag is true, while
                    // a missing (null) filename passes this test and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the job before any resource is
                    // read.
                    if (cancelled) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before building so onStartCommand can cancel it
                            // during addTracks or build.
                            expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the source's description, creation,
                                // creator and modification values; only its tracks come from the
                                // resource arrays.
                                expander.description = toExpand.description;
                                expander.created = toExpand.created;
                                expander.creator = toExpand.creator;
                                expander.modified = toExpand.modified;

                                expanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build()
                                ;
                            }
                        }
                    }

                    // The builder's cancel flag wins over a built result, so a playlist finished
                    // just as a cancel arrived is reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendError(null, playlistId);
                    } else if (expanded != null) {
                        // expanding completed successfully
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast is sent and before
                        // sharedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here a later SAVE or EXPAND works on the expanded playlist.
                            sharedPlaylist = expanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // error expanding playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        sendError(null, playlistId);
                    }
                } else {
                    // no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may replace this at once with ERROR_SAVING when there is no shared
                // playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, null filename or empty filename ends in ERROR_SAVING without creating a
     * store. Otherwise a new store built from the playlist replaces playlistStore and is written;
     * success broadcasts PLAYLIST_SAVED, and an IOException is printed and reported as
     * ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // playlist or filename was not specified
            setStatus(PlaylistStatus.ERROR_SAVING);

            sendError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.write(this, filename);

                    // saving completed successfully
                    setStatus(PlaylistStatus.SAVED);

                    sendPlaylistSaved(filename);
                } catch (IOException ex) {
                    // error saving playlist
                    ex.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class passes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // This preferences name must match the one in readStatus, or polling only ever sees
        // UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.dormeria.dj_tiktok_viral_2020.Audioplayer_1610798643_0ea9542ff7.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, status.name());

                // commit writes synchronously on the worker thread, so a readStatus made after
                // this returns sees the new status.
                edit.commit();
            }
        }
    }

    /**
     * Takes EXTRA_STATUS from the status field, so callers set the status first; a null filename
     * or id leaves that extra out.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing was ever stored, otherwise the last status setStatus wrote.
     * Needs only a ContextWrapper, not a running service, and the stored value stays after the
     * service stops, so it reflects the last step reached.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.dormeria.dj_tiktok_viral_2020.Audioplayer_1610798643_0ea9542ff7.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for both LOADING and EXPANDING, the two states set at the start of those requests.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING or EXPANDING; an expand that saves passes from EXPANDING through EXPANDED to
     * SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}

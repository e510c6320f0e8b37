/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-process receivers through LocalBroadcastManager
 * broadcasts. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can query progress through the static readStatus helpers
 * without binding to the service. A loaded or expanded playlist becomes the process-wide current
 * playlist in a static field, which expand and save then read as their input, so a load or
 * setCurrentPlaylist must come before those actions. Cancellation arrives through onStartCommand
 * on the main thread, which sets flags that the worker checks after its long steps.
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

public class Audioplayer_1610799280_f4d4f2183c_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names; getActionPrefix returns it so receivers can match
     * on it.
     */
    private static final String INTENT_PREFIX = "com.dormeria.dj_tiktok_viral_2020.Audioplayer_1610799280_f4d4f2183c.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file in which saveStatus writes and readStatus reads
     * the status under STATUS_PARAM.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.dormeria.dj_tiktok_viral_2020.Audioplayer_1610799280_f4d4f2183c.PlaylistManager";

    public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * these constants rather than building names from INTENT_PREFIX.
     */
    public static final String EXTRA_PREFIX = "com.dormeria.dj_tiktok_viral_2020.PlaylistManager.extra.";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String STATUS_PARAM = "STATUS";

    /**
     * Static, so it outlives any one service instance; set after a successful load or expand, and
     * read as the input of expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by ACTION_CANCEL and never cleared, so once true every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1610799280_f4d4f2183c_PlaylistManager() {
        super("Audioplayer_1610799280_f4d4f2183c_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist without a maximum age limitation.
     *
     * @param context  the context
     * @param filename the name of the file to load
     *
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passes 0 explicitly, because an intent without this extra falls back to a 24-hour limit
        // in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610799280_f4d4f2183c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param filename the name of the file to load
     * @param age      the maximum age of the file in milliseconds, or 0 for no limit
     *
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long age) {
        // Initialize
        Playlist playlist = null;

        // A fresh store per load replaces the previous one, so a cancel from onStartCommand
        // reaches the read in progress.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                // Load playlist
                long now = System.currentTimeMillis();

                playlistStore.read(this, filename);

                // A cancelled or failed read yields null here, and onHandleIntent then checks for
                // cancellation.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    playlist = null;
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long fileSaved = playlistStore.timestamp;
                    long fileAge = now - fileSaved;

                    // With age 86,400,000 (24 h), a file saved 2 h ago gives fileAge 7,200,000 and
                    // is FRESH, while one saved 30 h ago is STALE; a timestamp in the future gives
                    // a negative fileAge and is also STALE, and age 0 or below accepts any file.
                    if (age <= 0 || (fileAge >= 0 && fileAge <= age)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * name, as saveStatus writes, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PARAM)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PARAM, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even from
     * another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this, so it relies on onCreate having run before
        // onHandleIntent, which the service lifecycle provides.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * error stays true unless the write completes: a null playlist, a null or empty filename, or
     * an IOException all end in ERROR_SAVING and an error broadcast carrying the filename, which
     * may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Initialize
        boolean error = true;

        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                playlistStore = new Playlist.PlaylistStore(playlist);

                if (playlistStore != null) {
                    try {
                        playlistStore.write(this, filename);
                        error = false;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcastError and onDestroy, while the persisted copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PARAM, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the new status before
     * the next step begins.
     */
    private void saveStatus(String paramName, PlaylistStatus paramValue) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(paramName, paramValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Abort any active operations
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; any action not listed, and ACTION_CANCEL, does nothing
     * here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Initialize
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means 24 h, that is 86,400,000 ms.
                final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);

                // Load playlist
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, age);

                    // Checked after the load returns, so even a playlist read in full is dropped
                    // and reported through BROADCAST_ERROR with CANCELLED_LOADING instead of
                    // NOT_LOADED.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist itself is not put in the intent; it is stored as current before
                // sending, so receivers can fetch it with getCurrentPlaylist.
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
                    // receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = getCurrentPlaylist();
                // Captured before the work so later error broadcasts can still name the source
                // playlist.
                String sourcePlaylistId = sourcePlaylist != null ? sourcePlaylist.id : null;
                playlist = null;

                // Create a new playlist from the current one and expand it with the tracks
                // listed in the given resource arrays
                if (sourcePlaylist != null) {
                    // All four array resource ids must be supplied; a missing one reads as 0,
                    // which is not a valid resource id.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Resources resources;

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the whole build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null && (resources = getResources()) != null) {
                        // The builder keeps the source playlist's id and name, so the expanded
                        // playlist replaces the current one under the same id.
                        playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);

                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.details = sourcePlaylist.details;
                            builder.settings = sourcePlaylist.settings;
                            builder.options = sourcePlaylist.options;
                            builder.extras = sourcePlaylist.extras;

                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // Checked after build, so a playlist finished just as a cancel came in is
                    // discarded rather than made current.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the current playlist is replaced and
                        // EXPANDED broadcast, and only then is the optional save run, so EXPANDED
                        // always precedes SAVED or the save error.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist validates its input, so even a save with no playlist or
                // filename passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Requests the service stop, after which onDestroy cancels any store or builder
                // still active.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist, rejects it as
 * stale when it is older than a maximum age, and keeps the result in a static current playlist.
 * Expand appends tracks from string-array resources to that current playlist and can then save it,
 * while save writes the current playlist to a file. Each step's status is kept in a field and also
 * written to shared preferences, so the static readers can query it from any context. A cancel
 * request is caught in onStartCommand, before queuing, so it can stop the operation already
 * running.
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

public class Audioplayer_1610797878_12654e8d86_PlaylistManager extends IntentService {
	/**
	 * Namespace for actions and broadcasts; without its trailing dot it also names the preferences
	 * file that holds the status.
	 */
	private static final String PREFIX =
			"com.dormeria.dj_tiktok_viral_2020.Audioplayer_1610797878_12654e8d86.PlaylistManager.";
	/**
	 * Extra keys are built on this separate, shorter namespace rather than on PREFIX.
	 */
	private static final String EXTRA_PREFIX =
			"com.dormeria.dj_tiktok_viral_2020.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String STATUS = "STATUS";

	/**
	 * Equals 86,400,000 ms; the int product stays within int range before it is widened to long.
	 */
	private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Volatile so that onDestroy, on the main thread, sees the value last set by the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE operate on it, and each
	 * successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread by a cancel request and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each load or save and kept in a field so that onStartCommand and onDestroy can
	 * mark the operation in progress as cancelled.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610797878_12654e8d86_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1610797878_12654e8d86_PlaylistManager() {
		super("Audioplayer_1610797878_12654e8d86_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the store is left alone so that a write in progress is not cut short;
		// otherwise a pending load or save is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isLoading() || playlistStore.isSaving()) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist or null. A null result from a failure, a stale file or a missing file
	 * comes with a status that the caller forwards, but a cancelled read sets none and the caller
	 * detects it through the store.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		try {
			if (playlistStore != null) {
				long currentTime = System.currentTimeMillis();
				long fileLastModifiedTime;
				playlistStore.read(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// A failed read sets ERROR_LOADING. The caller then decides between
					// CANCELLED_LOADING and NOT_LOADED.
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				fileLastModifiedTime = playlistStore.timestamp;
				long elapsedMillis = currentTime - fileLastModifiedTime;
				// a non-positive max age accepts playlists of any age
				if (maxAgeMillis > 0) {
					// With maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago, the
					// playlist is STALE; a negative elapsed time means a timestamp in the future
					// and is also treated as STALE.
					if ((elapsedMillis < 0) || (elapsedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day, unlike createLoadIntent, whose 0 accepts
				// any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MS_PER_DAY);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked before the result, so a playlist that finished loading just as a cancel
				// arrived is discarded and never published.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist already get the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.localBroadcastManager.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell a stale file from a missing or
					// unreadable one.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the static current playlist, so an earlier load must have
				// succeeded; otherwise the result is ERROR_EXPANDING with no id.
				Playlist basePlaylist = getCurrentPlaylist();
				String playlistId;
				Playlist playlist = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// All four ids are passed to Resources.getStringArray, which throws for an id
					// that names no array, such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(newFilename)) {
						saveAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled)	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder reuses the base playlist's id and name, so the expanded
							// playlist keeps the base id, and the base metadata is copied in
							// below.
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.artwork = basePlaylist.artwork;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.options = basePlaylist.options;
								playlist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives from onStartCommand during the build takes precedence
					// over a built result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(i);
						}
						// savePlaylist moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING, and it sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFilename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, for example SAVE before any load, and a null or empty filename are
		// rejected before any store is created.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path reaches this method without passing through the
		// SAVE branch.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
			return;
		}
		boolean saved = false;
		try {
			// If write throws, saved stays false, which selects the error path below.
			playlistStore.write(this, filename);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
		// so a cancel reaches the operation that is running now instead of waiting behind it; the
		// cancel intent itself is still queued and ignored there.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the persisted status, so it works from any context without a service instance and
	 * reflects the last setStatus call of any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the name used in putStatusPref: PREFIX without its trailing dot.
		final String prefName = PREFIX.substring(0, PREFIX.length() - 1);
		SharedPreferences prefs = context.getSharedPreferences(prefName, MODE_PRIVATE);
		// With no stored value, UNKNOWN is returned; putStatusPref stores enum names, which
		// valueOf maps back.
		if ((prefs != null) && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Keeps the field, used by broadcasts, and the persisted copy, used by the static readers, in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(STATUS, status);
	}

	private void broadcastError(String filename, String playListId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so one error action can report loading, expanding, saving and
		// cancellation failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		final String prefName = PREFIX.substring(0, PREFIX.length() - 1);
		SharedPreferences prefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast actions are PREFIX plus a suffix such as broadcast.ERROR, so receivers can build
	 * them from this value; extra keys use EXTRA_PREFIX instead.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

}

package com.dormeria.dj_tiktok_viral_2020;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground IntentService recording a finished download in a cache file that is not the active
 * one: the URI EXTRA_KEY becomes downloaded at EXTRA_PATH in the map registered under
 * EXTRA_AUDIO_CACHE_FILENAME, else the one in that file, else a new one, and the file is written.
 * Reports SAVED (with the request's autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    /** Handles the only action, ...AudioCacheUpdater.action.SET_DOWNLOADED. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCapacity(), null);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, fileName);
            broadcast.setAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException e) {
            broadcast.setAction("com.dormeria.dj_tiktok_viral_2020.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

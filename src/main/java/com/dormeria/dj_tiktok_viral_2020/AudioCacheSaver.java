package com.dormeria.dj_tiktok_viral_2020;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground IntentService writing the map registered under EXTRA_FILENAME to that cache file;
 * reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, R.id.audio_cache_save_notification);
    }

    /**
     * The saver and the updater are started with startForegroundService, so they must go
     * foreground; the channel is made by AudioCacheService.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR.
            }
        }
        Intent broadcast = new Intent("com.dormeria.dj_tiktok_viral_2020.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

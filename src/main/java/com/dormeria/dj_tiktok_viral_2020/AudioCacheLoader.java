/*
 * Loads a saved audio cache map on the IntentService worker thread, handling one request at a
 * time, and reports the outcome by a local broadcast whose action ends in the result word.
 */
package com.dormeria.dj_tiktok_viral_2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache and reports LOADED, FILE_NOT_FOUND or ERROR. Each broadcast
 * carries the file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.dormeria.dj_tiktok_viral_2020.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to be reported apart from an unreadable one.
            AudioCacheMap cache = AudioCacheMap.read(
                    this, fileName, AudioCacheService.getDefaultCapacity(), null);
            // Reached only when the read succeeded, so a failed load registers nothing.
            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // Passed through from the request unchanged; a request without the extra is reported as
        // false.
        broadcast.putExtra(AudioCacheService.AUDIOCACHE_EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(
                AudioCacheService.AUDIOCACHE_EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

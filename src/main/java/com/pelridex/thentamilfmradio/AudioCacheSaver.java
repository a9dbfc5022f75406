/*
 * Runs as one CacheFileService job in the foreground. It looks up the registered map and writes it
 * over the private file of the same name; when no map is registered, nothing is written.
 */
package com.pelridex.thentamilfmradio;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name in the foreground, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super posts the job, so the notification is up for the whole write.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String run(Intent intent) {
        String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                return "SAVED";
            } catch (IOException ignored) {
            }
        }
        return "ERROR";
    }
}

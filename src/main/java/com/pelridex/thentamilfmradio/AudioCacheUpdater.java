/*
 * A map already registered under the name is changed in place, so its holders see the change.
 * Otherwise a fresh map is built from the file, or starts empty when no file exists yet. Either
 * way the whole map is then written back to that file.
 */
package com.pelridex.thentamilfmradio;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and cached at PATH in the cache file AUDIO_CACHE_FILENAME,
 * through the map registered under that name or else one read from the file, and writes the file
 * in the foreground. Then broadcasts SAVED, or ERROR, with the start intent's extras.
 */
public class AudioCacheUpdater extends CacheFileService {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    String run(Intent intent) {
        String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.KEY");
        File file = getFileStreamPath(filename);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            if (cacheMap == null) {
                // A file holding more items than the default size loses its oldest ones on
                // reading, and their cached files are deleted.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.readFrom(file);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.pelridex.thentamilfmradio.extra.PATH"));
            cacheMap.setCached(key, true);
            // Set after path and cached, so a statusListener on a registered map finds the item
            // complete when it is called.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.writeTo(file);
            return "SAVED";
        } catch (IOException | IllegalArgumentException ignored) {
            return "ERROR";
        }
    }
}

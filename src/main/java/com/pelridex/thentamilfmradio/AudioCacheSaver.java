package com.pelridex.thentamilfmradio;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name in the foreground, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        startForeground();
        return super.onStartCommand(intent, i, i2);
    }

    @Override
    String run(Intent intent) {
        String stringExtra = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(stringExtra);
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(stringExtra));
                return "SAVED";
            } catch (IOException unused) {
            }
        }
        return "ERROR";
    }
}

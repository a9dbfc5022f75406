/*
 * Runs as one CacheFileService job. It resolves the name in the app's private files directory and
 * reads it into a fresh map sized by AudioCacheService.getDefaultCacheSize(). The map is
 * registered only after the whole file has been read, so a failed read leaves the registry as it
 * was.
 */
package com.pelridex.thentamilfmradio;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCacheMap), then broadcasts LOADED; FILE_NOT_FOUND when there is no
 * file, ERROR when it can't be read. Each broadcast carries the start intent's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {
    @Override
    String run(Intent intent) {
        String filename = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return "FILE_NOT_FOUND";
        }
        // There is no delete callback, so items evicted while reading past the size limit still
        // have their cached files deleted, but no one hears the result.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cacheMap.readFrom(file);
        } catch (IOException | IllegalArgumentException ignored) {
            return "ERROR";
        }
        AudioCacheService.registerCacheMap(filename, cacheMap);
        return "LOADED";
    }
}

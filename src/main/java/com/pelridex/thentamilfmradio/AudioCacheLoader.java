package com.pelridex.thentamilfmradio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCacheMap), then broadcasts LOADED; FILE_NOT_FOUND when there is no
 * file, ERROR when it can't be read. Each broadcast carries the start intent's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {
    @Override
    public int onStartCommand(final Intent intent, int i, final int i2) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String stringExtra = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FILENAME");
                File file = getFileStreamPath(stringExtra);
                if (!file.exists()) {
                    return "FILE_NOT_FOUND";
                }
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cacheMap.readFrom(file);
                } catch (IOException | IllegalArgumentException unused) {
                    return "ERROR";
                }
                AudioCacheService.registerCacheMap(stringExtra, cacheMap);
                return "LOADED";
            }

            @Override
            protected void onPostExecute(String str) {
                Intent intent2 = new Intent("com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast." + str);
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(intent2);
                stopSelf(i2);
            }
        }.execute();
        // 2 is START_NOT_STICKY.
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

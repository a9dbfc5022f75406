package com.pelridex.thentamilfmradio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and cached at PATH in the cache file AUDIO_CACHE_FILENAME,
 * through the map registered under that name or else one read from the file, and writes the file
 * in the foreground. Then broadcasts SAVED, or ERROR, with the start intent's extras.
 */
public class AudioCacheUpdater extends Service {
    @Override
    public int onStartCommand(final Intent intent, int i, final int i2) {
        startForeground(R.id.audio_save_notification, AudioCacheSaver.buildNotification(this));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String stringExtra = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.pelridex.thentamilfmradio.extra.KEY");
                File file = getFileStreamPath(stringExtra);
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(stringExtra);
                try {
                    if (cacheMap == null) {
                        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        if (file.exists()) {
                            cacheMap.readFrom(file);
                        }
                    }
                    cacheMap.setPath(key, intent.getStringExtra("com.pelridex.thentamilfmradio.extra.PATH"));
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    cacheMap.writeTo(file);
                    return "SAVED";
                } catch (IOException | IllegalArgumentException unused) {
                    return "ERROR";
                }
            }

            @Override
            protected void onPostExecute(String str) {
                Intent intent2 = new Intent("com.pelridex.thentamilfmradio.AudioCacheUpdater.broadcast." + str);
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(intent2);
                stopForeground(true);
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

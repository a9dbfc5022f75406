package com.pelridex.thentamilfmradio;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name in the foreground, then broadcasts SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends Service {
    /**
     * The notification that the saver and AudioCacheUpdater hold while they write a cache file.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setCategory("service").build();
    }

    @Override
    public int onStartCommand(final Intent intent, int i, final int i2) {
        startForeground(R.id.audio_save_notification, buildNotification(this));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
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

            @Override
            protected void onPostExecute(String str) {
                Intent intent2 = new Intent("com.pelridex.thentamilfmradio.AudioCacheSaver.broadcast." + str);
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(intent2);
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

/*
 * Each start posts its own AsyncTask. run() works on the background thread, and onPostExecute,
 * back on the main thread, sends the local broadcast, drops foreground and stops the service.
 * Subclasses that write files call startForeground() in onStartCommand before delegating here.
 */
package com.pelridex.thentamilfmradio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: a start runs one job on a
 * cache file off the main thread, whose answer names the broadcast sent then ("SAVED" from
 * AudioCacheSaver is AudioCacheSaver.broadcast.SAVED), with the start intent's extras. The
 * service then leaves foreground and stops itself.
 */
abstract class CacheFileService extends Service {
    abstract String run(Intent intent);

    /**
     * Holds the notification on the audio_cache channel while a cache file is written.
     */
    final void startForeground() {
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setCategory("service").build());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return run(intent);
            }

            @Override
            protected void onPostExecute(String answer) {
                // Built from the concrete class name. An AudioCacheLoader answering FILE_NOT_FOUND
                // sends com.pelridex.thentamilfmradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
                Intent broadcast = new Intent(CacheFileService.this.getClass().getName() + ".broadcast." + answer);
                // A receiver's filter must list this category too, since an intent matches only a
                // filter that holds all of its categories.
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtras(intent);
                LocalBroadcastManager.getInstance(CacheFileService.this).sendBroadcast(broadcast);
                stopForeground(true);
                // Stops only when startId is the latest start, so a job that finishes while a
                // later one runs leaves the service alive.
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Each start becomes its own DownloadTask, kept in downloads from onStartCommand until it finishes
 * or is cancelled; the set is touched only on the main thread. The task streams the HTTP body into
 * the target file in 8192-byte reads, checks for cancellation between reads, and sends local
 * broadcasts from the background thread. onDestroy cancels every task without interrupting it, and
 * onCancelled turns that into CANCELLED.
 */
package com.pelridex.thentamilfmradio;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Fetches FROM_URI into TO_PATH off the main thread, a download a start, and reports by local
 * broadcasts that carry the start intent's extras: DOWNLOADING, PROGRESS as bytes arrive, then
 * DOWNLOADED, ERROR with ERROR_MESSAGE, or CANCELLED when the service is destroyed first. A partial
 * file is removed on ERROR and CANCELLED. Stops itself when no download is left.
 */
public class FileDownloader extends Service {
    private final Set<DownloadTask> downloads = new HashSet<>();

    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        private final Intent intent;
        private final int startId;

        DownloadTask(Intent intent, int startId) {
            this.intent = intent;
            this.startId = startId;
        }

        /**
         * Every broadcast copies the start intent's extras, so a receiver can tell which download
         * it belongs to by FROM_URI or TO_PATH.
         */
        private Intent broadcast(String name) {
            Intent result = new Intent("com.pelridex.thentamilfmradio.FileDownloader.broadcast." + name);
            result.addCategory("android.intent.category.DEFAULT");
            result.putExtras(this.intent);
            return result;
        }

        private void send(Intent broadcast) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
        }

        /**
         * Deletes whatever part of the file exists and answers true, so a later cancellation does
         * not also report CANCELLED.
         */
        private Boolean error(File file, String message) {
            file.delete();
            send(broadcast("ERROR").putExtra("com.pelridex.thentamilfmradio.extra.ERROR_MESSAGE", message));
            return true;
        }

        /**
         * Answers false when cancelled, true once DOWNLOADED or ERROR is sent.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            File file = new File(this.intent.getStringExtra("com.pelridex.thentamilfmradio.extra.TO_PATH"));
            send(broadcast("DOWNLOADING"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(this.intent.getStringExtra("com.pelridex.thentamilfmradio.extra.FROM_URI")).openConnection();
                connection.setRequestProperty("Accept", this.intent.getStringExtra("com.pelridex.thentamilfmradio.extra.ACCEPT_HEADER"));
                // Any 4xx or 5xx status ends the download before the body is read, with a message
                // such as HTTP 404 Not Found.
                if (connection.getResponseCode() >= 400) {
                    return error(file, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = this.intent.getStringArrayListExtra("com.pelridex.thentamilfmradio.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any semicolon is compared, lower-cased: audio/MPEG;
                // charset=x becomes audio/mpeg, so the refused list must hold lower-case types.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    return error(file, "Unacceptable MIME type " + type);
                }
                // getContentLength gives -1 when the length is unknown, and that -1 is sent as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked after each read, so a chunk read after a cancel is
                    // dropped. A 20000-byte body whose reads each return a full buffer sends
                    // PROGRESS at 8192, 16384 and 20000.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, n);
                        progress += n;
                        send(broadcast("PROGRESS").putExtra("com.pelridex.thentamilfmradio.extra.PROGRESS_BYTES", progress).putExtra("com.pelridex.thentamilfmradio.extra.TOTAL_BYTES", total));
                    }
                }
                // Also reached when the loop broke on cancellation. The partial file is deleted,
                // and false makes onCancelled send CANCELLED.
                if (isCancelled()) {
                    file.delete();
                    return false;
                }
                send(broadcast("DOWNLOADED"));
                return true;
            } catch (IOException e) {
                return error(file, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean done) {
            // Removing the task lets onDestroy skip finished tasks, and stopSelf stops the service
            // only if this task's start was the latest one.
            FileDownloader.this.downloads.remove(this);
            stopSelf(this.startId);
        }

        /**
         * Also called for a download cancelled before it began, which then sends CANCELLED too.
         */
        @Override
        protected void onCancelled(Boolean done) {
            // null means doInBackground never returned a result, and true means DOWNLOADED or
            // ERROR was already sent.
            if (done == null || !done) {
                send(broadcast("CANCELLED"));
            }
            // A cancelled task goes through the same removal and stopSelf as a normal end.
            onPostExecute(done);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadTask downloadTask = new DownloadTask(intent, startId);
        this.downloads.add(downloadTask);
        downloadTask.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (DownloadTask downloadTask : this.downloads) {
            // false means a running read is not interrupted; the loop sees isCancelled at its next
            // check.
            downloadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

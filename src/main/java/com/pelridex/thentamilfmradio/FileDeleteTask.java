package com.pelridex.thentamilfmradio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and hands the result back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean z);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener deleteResultListener) {
        this.listener = deleteResultListener;
    }

    @Override
    protected Boolean doInBackground(String... strArr) {
        return new File(strArr[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean bool) {
        this.listener.onResult(bool);
    }
}

package com.dormeria.dj_tiktok_viral_2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread and reports the result on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleteResult(deleted);
        }
    }
}

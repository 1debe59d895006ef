/*
 * Removes one file off the main thread with an AsyncTask and passes a yes/no result to an optional
 * callback on the main thread.
 */
package com.zalvorio.sitibadriah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and reports on the main thread whether
 * it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // True also when the file was already missing, e.g. a path that never existed; only the
        // first path given to execute is used.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}

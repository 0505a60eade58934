/*
 * Runs File.delete off the main thread and hands its boolean result to the callback in
 * onPostExecute on the main thread. It is executed with the path as the first argument, and any
 * further paths are ignored. False means the file was missing or could not be deleted.
 */
package com.mivorio.dev661033.app724090;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback, on the main thread, whether it went. */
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
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}

/*
 * One-shot task: the delete runs on a background thread and the callback runs on the main thread.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cache file off the main thread and hands the outcome to its callback.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false for a file that is already
        // missing as well as for a failed delete, so both reach the callback as not deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}

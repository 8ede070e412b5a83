package com.veldevel.sara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells the listener on the main
 * thread whether it was deleted.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteListener listener;

    FileDeleter(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. An empty call throws ArrayIndexOutOfBoundsException.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread; listener must not be null.
        listener.onFileDeleted(deleted);
    }
}

/*
 * One-shot AsyncTask: doInBackground tries every path and onPostExecute passes the combined result
 * to the callback.
 */
package com.lanteren.jordandev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files given to execute off the main thread; the callback hears on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= does not short-circuit, so each file is still tried after a failure; an empty
            // path list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}

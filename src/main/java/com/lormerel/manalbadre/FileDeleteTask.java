package com.lormerel.manalbadre;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Hears the result of the deletion.
     */
    public interface DeleteResultListener {
        /**
         * @param result True if the file was deleted.
         */
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    /**
     * @param listener The listener to call with the result, or null.
     */
    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) listener.onResult(result);
    }
}

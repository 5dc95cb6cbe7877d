/*
 * Deletes the file at the first path given to execute() on a background thread and passes the
 * outcome to the callback on the main thread.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onResult(boolean result);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False both when the file could not be deleted and when it did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}

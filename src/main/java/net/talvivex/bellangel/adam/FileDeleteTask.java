/*
 * An AsyncTask that takes a path, deletes that file off the main thread, and passes the outcome to
 * an optional callback from onPostExecute.
 */
package net.talvivex.bellangel.adam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path on a worker thread. The callback hears on the main thread
 * whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, and an execute call with no path throws. A file that is
        // already missing counts as deleted.
        File f = new File(paths[0]);
        return f.delete() || !f.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onDeleted(success);
    }
}

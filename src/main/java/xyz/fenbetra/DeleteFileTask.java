package xyz.fenbetra;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file is gone. A file that was already missing counts as deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /** Told once all the files were tried. */
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0)
                    continue;
                File file = new File(path);
                if (file.exists() && !file.delete())
                    allDeleted = false;
            }
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean allDeleted) {
        if (callback != null)
            callback.onComplete(allDeleted != null && allDeleted);
    }
}

package com.beldatro.Saadlamjarredsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult(boolean success);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is deleted; false also when the file does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread; success is false when the delete failed.
        callback.onResult(success);
    }
}

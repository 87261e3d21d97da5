package com.beldatro.Saadlamjarredsong;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks, so a screen can keep and cancel whichever one runs. P is what the
 * task reads (a URL or an asset descriptor). Subclasses hand the result to their callback in
 * onPostExecute, so it arrives on the main thread and never after cancel(true).
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object>
{
    // Reads the info for one parameter, off the main thread
    abstract Object read(P param) throws Exception;

    @Override
    protected final Object doInBackground(P... params)
    {
        // Any failure gives a null result
        try
        {
            // Only the first parameter is read; further ones are ignored.
            return read(params[0]);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Callbacks must therefore accept a null result.
            return null;
        }
    }
}

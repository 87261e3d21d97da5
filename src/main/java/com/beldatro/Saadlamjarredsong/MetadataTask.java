package com.beldatro.Saadlamjarredsong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL and calls back with the retriever, or null when the track
 * cannot be read. The retriever is released after the callback.
 */
public class MetadataTask extends InfoTask<String>
{
    public interface Callback
    {
        /**
         * retriever is null when the track could not be read and is released once this returns.
         */
        void onCompleted(MediaMetadataRetriever retriever);
    }

    private final Callback callback;

    public MetadataTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    Object read(String url)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // An empty header map: the URL is fetched with no extra request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
        return retriever;
    }

    @Override
    protected void onPostExecute(Object retriever)
    {
        // retriever is null when read() threw.
        deliver(callback, retriever);
    }

    // Also used by AssetInfoTask
    static void deliver(Callback callback, Object result)
    {
        MediaMetadataRetriever retriever = (MediaMetadataRetriever) result;
        // The retriever is released right after, so the callback must not keep it.
        callback.onCompleted(retriever);
        try
        {
            // Null when reading failed, so there is nothing to release.
            if ( retriever != null )
                retriever.release();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
    }
}

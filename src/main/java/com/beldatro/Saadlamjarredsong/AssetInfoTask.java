/*
 * Builds a MediaMetadataRetriever over a bundled asset's byte range in read, then passes it to the
 * callback through MetadataTask.deliver once the task finishes.
 */
package com.beldatro.Saadlamjarredsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * MetadataTask for a bundled asset: reads the tags through the asset's file descriptor, which is
 * closed afterwards.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor>
{
    private final MetadataTask.Callback callback;

    public AssetInfoTask(MetadataTask.Callback callback)
    {
        this.callback = callback;
    }

    @Override
    Object read(AssetFileDescriptor fd) throws Exception
    {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The start offset and length pick the asset's own bytes out of the packaged file that
            // the descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return retriever;
        }
        finally
        {
            // The finally block closes the descriptor whether setDataSource succeeded or threw.
            fd.close();
        }
    }

    @Override
    protected void onPostExecute(Object retriever)
    {
        MetadataTask.deliver(callback, retriever);
    }
}

package com.beldatro.Saadlamjarredsong;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track (each null when the file has none).
 */
public class TrackMetadata
{
    public String artist;
    public String album;
    public String year;

    // Copies the tags out of a retriever; null for a null retriever
    public static TrackMetadata from(MediaMetadataRetriever retriever)
    {
        if ( retriever == null )
            return null;
        TrackMetadata metadata = new TrackMetadata();
        // The retriever must already have its source set; the caller still owns and releases it.
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}

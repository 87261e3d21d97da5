package com.beldatro.Saadlamjarredsong;

/**
 * Implementations handle a null metadata as well as individually null fields.
 */
public interface TrackMetadataListener
{
    // metadata is null when the tags could not be read
    void onMetadataLoaded(TrackMetadata metadata);
}

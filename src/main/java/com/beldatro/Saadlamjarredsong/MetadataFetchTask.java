package com.beldatro.Saadlamjarredsong;

/**
 * Holds the listener type of a track-info request.
 */
public final class MetadataFetchTask
{
    public interface TrackRequestListener
    {
        // url is the requested URL; errorType is negative
        void onError(String url, int errorType);

        /**
         * Carries the info read for the requested track.
         */
        void onInfoReceived(StreamInfo info);
    }
}

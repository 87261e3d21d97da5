/*
 * Receives per-key cache updates (state, progress, downloaded flag); the nested listener hears
 * state changes.
 */
package com.beldatro.Saadlamjarredsong;

public interface CacheLinkHolder
{
    interface CacheStatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }

    void setCacheState(String key, CacheItem.CacheState state);

    void setCacheProgress(String key, int progress);

    void setCacheFlag(String key, boolean downloaded);
}

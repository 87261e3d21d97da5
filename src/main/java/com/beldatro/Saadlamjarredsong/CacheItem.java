package com.beldatro.Saadlamjarredsong;

/**
 * One entry of an AudioCacheMap. Items handed out by the map are copies, so they keep the values
 * they had when they were read.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every caller of empty(), so nobody may change its fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    // Set once the file is downloaded and kept
    public boolean    pinned;
    // Relative to the cache directory
    public String     fileName = "";
    public CacheState state    = CacheState.NONE;
    // Stored playback position
    public int        position;

    public static CacheItem empty()
    {
        return EMPTY;
    }

    /**
     * All fields are primitives, an immutable String or an enum, so copying each field gives a
     * full snapshot.
     */
    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.pinned = this.pinned;
        item.fileName = this.fileName;
        item.state = this.state;
        item.position = this.position;
        return item;
    }
}

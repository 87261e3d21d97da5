package com.beldatro.Saadlamjarredsong;

/**
 * Status of the playlist managers' work; the names are persisted and broadcast, so they must not change.
 */
public enum PlaylistStatus
{
    /**
     * Add new values rather than rename: stored or broadcast names must still match.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}

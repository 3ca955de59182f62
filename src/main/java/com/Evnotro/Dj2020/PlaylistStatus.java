/*
 * Renaming a constant changes the strings that are persisted and sent.
 */
package com.Evnotro.Dj2020;

/** States of a PlaylistManager, persisted by name() and sent as its STATUS extra. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

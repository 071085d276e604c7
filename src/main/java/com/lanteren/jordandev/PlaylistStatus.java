/*
 * Names the states of a playlist's loading, expanding and saving, each with an in-progress, a done
 * and an error value.
 */
package com.lanteren.jordandev;

/**
 * Stored by name in the playlist service's shared preferences: renaming a constant breaks values
 * already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

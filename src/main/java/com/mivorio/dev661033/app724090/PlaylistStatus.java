/*
 * Covers the load, expand and save phases with their done, error and cancelled outcomes.
 */
package com.mivorio.dev661033.app724090;

/** What a playlist manager is doing or last did; persisted by name. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

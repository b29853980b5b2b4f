/*
 * PlaylistManager stores one of these after each step: LOADING ends in FRESH, STALE, NOT_FOUND,
 * ERROR_LOADING or CANCELLED_LOADING; EXPANDING ends in EXPANDED, CANCELLED_EXPANDING or
 * ERROR_EXPANDING; SAVING ends in SAVED or ERROR_SAVING.
 */
package net.talvivex.bellangel.adam;

/**
 * The state of loading, expanding or saving the playlist. Stored by name in preferences, so the
 * names must not change.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

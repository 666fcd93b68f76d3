/*
 * Values cover three phases: loading, expanding and saving. Because values are stored by name, a
 * renamed constant no longer matches what was saved.
 */
package com.ixsanor.tahaajmal;

/**
 * Progress of the playlist managers, kept by name in their preferences files.
 */
public enum PlaylistStatus {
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

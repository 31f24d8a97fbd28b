package com.pelvivio.lgulestioffln;

/**
 * Status of the playlist manager's requests, kept in its shared preferences.
 */
public enum Status {
    /**
     * Stored by name(), so renaming a constant makes an older stored value fail valueOf.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

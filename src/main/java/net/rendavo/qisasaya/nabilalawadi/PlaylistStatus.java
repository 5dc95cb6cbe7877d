/*
 * Lists the states a playlist manager passes through while loading, expanding and saving a
 * playlist, each stored by its name.
 */
package net.rendavo.qisasaya.nabilalawadi;

/**
 * State of a playlist manager, persisted by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    STALE,
    NOT_FOUND,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}

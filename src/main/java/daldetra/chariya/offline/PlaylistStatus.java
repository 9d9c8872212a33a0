/*
 * Names the stages of loading, expanding and saving a playlist. Each running state (LOADING,
 * EXPANDING, SAVING) has its own outcomes: success, error and, for the first two, cancellation.
 */
package daldetra.chariya.offline;

/**
 * What a playlist manager last did with its playlist. The managers persist the constant's
 * {@code name()} in their prefs and broadcasts, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded a saved file no older than the maximum age. */
    FRESH,
    /** The saved file is older than the maximum age. */
    STALE,
    /** No saved file. */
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

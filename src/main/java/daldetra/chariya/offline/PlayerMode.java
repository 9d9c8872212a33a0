package daldetra.chariya.offline;

/**
 * How the audio screens play their tracks. Its ordinal is the PLAYER_TYPE extra the screens send
 * to AudioService (0).
 */
public enum PlayerMode {
    /** AudioService plays the track, streaming a URL track that is not cached. */
    STREAM
}

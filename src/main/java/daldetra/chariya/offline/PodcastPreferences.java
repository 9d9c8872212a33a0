/*
 * Gives the screens their player mode; the context is accepted but never read, so every call
 * returns STREAM.
 */
package daldetra.chariya.offline;

import android.content.Context;

/**
 * Player settings of the screens.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** STREAM, the only PlayerMode; nothing in the app offers another. */
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}

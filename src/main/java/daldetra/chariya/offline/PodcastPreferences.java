package daldetra.chariya.offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_MODE = "player_mode";

    private PodcastPreferences() {
    }

    /** The stored PlayerMode name; STREAM when nothing, or an unknown name, is stored. */
    static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_MODE, null);
        for (PlayerMode mode : PlayerMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return PlayerMode.STREAM;
    }
}

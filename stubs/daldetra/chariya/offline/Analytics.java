// Stand-in for the outside analytics service: events are written to the log instead of being sent.
package daldetra.chariya.offline;

import android.util.Log;

public final class Analytics {
    private static final String TAG = "Analytics";

    /** Records one event; label may be null. */
    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + (label != null ? " / " + label : ""));
    }
}

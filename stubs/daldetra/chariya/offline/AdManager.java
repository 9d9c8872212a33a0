// Stand-in for the outside ad service: the real one fills the layout with an ad. Here nothing is
// shown; the calls are only logged.
package daldetra.chariya.offline;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

public final class AdManager {
    private static final String TAG = "AdManager";

    /** Would load an ad into adLayout. */
    public static void loadAd(Context context, LinearLayout adLayout) {
        Log.d(TAG, "loadAd " + context.getClass().getSimpleName());
    }

    /** Would refresh the ads when a screen comes back. */
    public static void onRestart() {
        Log.d(TAG, "onRestart");
    }
}

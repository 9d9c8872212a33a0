package daldetra.chariya.offline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread, from start() until stop(). The screens
 * use it to blink the current-time label while playback is paused; the runnable flips the
 * label's visibility on each tick.
 */
public class Blinker {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    /** Starts blinking with a first tick right away; a running blink starts over. */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.post(tick);
    }

    /** Stops blinking; the caller restores what the last tick changed. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

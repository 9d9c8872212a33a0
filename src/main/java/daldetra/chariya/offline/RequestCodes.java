/*
 * Counts up from 1000 atomically, so callers on different threads never receive the same code
 * without any locking.
 */
package daldetra.chariya.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Two PendingIntents with equal intents and equal
 * request codes are one and the same, so each one the screens build gets a code of its own.
 */
public final class RequestCodes {
    // Starts above the small fixed codes used elsewhere in the app.
    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        // The first call returns 1001; past Integer.MAX_VALUE the counter wraps to negative
        // values.
        return last.incrementAndGet();
    }
}

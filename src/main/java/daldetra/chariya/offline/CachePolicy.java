package daldetra.chariya.offline;

import android.os.Environment;

/**
 * When the audio cache may be read and written. The cache lives on external storage (see
 * AudioCacheMap.getDirectory), so these follow the external storage state.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** True when cached files can be read: external storage is mounted, even read-only. */
    public static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** True when files can be added to or deleted from the cache: storage mounted writable. */
    public static boolean isCachingAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when a queued download may start now: when caching is allowed. */
    public static boolean canDownloadNow() {
        return isCachingAllowed();
    }
}

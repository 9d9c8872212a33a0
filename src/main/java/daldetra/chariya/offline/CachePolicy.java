package daldetra.chariya.offline;

import android.os.Environment;

import java.io.File;

/**
 * When the audio cache may be read and written. The cache lives on external storage (see
 * AudioCacheMap.getDefaultDirectory), so these follow the external storage state.
 */
public final class CachePolicy {
    /** Downloads wait while less than this is free, so a full card is not filled further. */
    static final long MIN_FREE_BYTES = 16L * 1024 * 1024;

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

    /** True when a queued download may start now: caching allowed and enough free space. */
    public static boolean canDownloadNow() {
        if (!isCachingAllowed()) {
            return false;
        }
        File storage = Environment.getExternalStorageDirectory();
        return storage != null && storage.getUsableSpace() >= MIN_FREE_BYTES;
    }
}

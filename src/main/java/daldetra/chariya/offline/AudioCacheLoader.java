/*
 * Loads one cache file per request on the IntentService worker thread. onHandleIntent takes the
 * file name from the intent, and readCacheFile parses the file while holding
 * AudioCacheSaver.FILE_LOCK. A parsed map is handed over through
 * AudioCacheService.registerCacheMap before LOADED is sent, and every outcome goes out through
 * AudioCacheSaver.broadcast.
 */
package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers the map under that name
 * (AudioCacheService.registerCacheMap) and answers LOADED; or FILE_NOT_FOUND when there is no
 * such file, ERROR when it cannot be read. Every broadcast carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Action strings for the three outcomes; each one is passed to AudioCacheSaver.broadcast
     * together with the request intent.
     */
    private static final String BROADCAST_LOADED = "daldetra.chariya.offline.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "daldetra.chariya.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "daldetra.chariya.offline.AudioCacheLoader.broadcast.ERROR";
    /**
     * Key of the request extra that names a file in the app's files folder, resolved through
     * getFileStreamPath.
     */
    private static final String EXTRA_FILENAME = "daldetra.chariya.offline.extra.FILENAME";

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    /** Reads the named cache file from the app's files folder; null when it does not exist. */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        // While the lock is held, no other code holding AudioCacheSaver.FILE_LOCK can use the file
        // at the same time.
        synchronized (AudioCacheSaver.FILE_LOCK) {
            File file = context.getFileStreamPath(filename);
            // isFile is false both when nothing is at the path and when the path is a folder, and
            // both cases count as not found.
            if (!file.isFile()) {
                return null;
            }
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(file)));
            try {
                // The map's capacity comes from AudioCacheService's default size, not from the
                // file.
                return AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
            } finally {
                // Closing in finally keeps a failed parse from leaving the file open.
                in.close();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        try {
            AudioCacheMap map = readCacheFile(this, filename);
            // A missing file is not an error: nothing is registered and only FILE_NOT_FOUND is
            // sent.
            if (map == null) {
                AudioCacheSaver.broadcast(this, BROADCAST_FILE_NOT_FOUND, intent);
                return;
            }
            // The service takes the map from the registry when LOADED arrives.
            AudioCacheService.registerCacheMap(filename, map);
            AudioCacheSaver.broadcast(this, BROADCAST_LOADED, intent);
        } catch (IOException ex) {
            // Any read failure, including a truncated file that ends in EOFException, becomes an
            // ERROR broadcast.
            ex.printStackTrace();
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}

/*
 * Marks one downloaded track in a cache file on the IntentService worker thread. onStartCommand
 * puts the service in the foreground through AudioCacheSaver's helper. onHandleIntent then takes
 * the registered map, the file read from disk or a new map, changes the item and writes it back,
 * all under AudioCacheSaver.FILE_LOCK.
 */
package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: action
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, in the
 * map registered under that name if there is one, else in the file read from disk (or a new one),
 * and writes that file. Answers SAVED or ERROR; every broadcast carries the request's extras
 * (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_SAVED = "daldetra.chariya.offline.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "daldetra.chariya.offline.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "daldetra.chariya.offline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "daldetra.chariya.offline.extra.KEY";
    private static final String EXTRA_PATH = "daldetra.chariya.offline.extra.PATH";
    private static final int NOTIFICATION_ID = 0x4155;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showWorkingNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        try {
            // The lookup, read, change and write all run under the saver's lock, so an
            // AudioCacheSaver run cannot write the same file between this read and this write and
            // drop the change.
            synchronized (AudioCacheSaver.FILE_LOCK) {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = AudioCacheLoader.readCacheFile(this, fileName);
                }
                if (map == null) {
                    // A map with the default size and no listener is used when nothing is
                    // registered and readCacheFile returned null.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Path and downloaded flag are set before the state, so the last listener call
                // already sees the finished item.
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, fileName, map);
            }
            // Reached only when the write succeeded; it is sent after the lock is released.
            AudioCacheSaver.broadcast(this, BROADCAST_SAVED, intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            AudioCacheSaver.broadcast(this, BROADCAST_ERROR, intent);
        }
    }
}

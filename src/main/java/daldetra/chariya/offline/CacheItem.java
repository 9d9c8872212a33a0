package daldetra.chariya.offline;

/**
 * What the audio cache knows about one track: its state, its cached file, whether that file is
 * downloaded, and the saved playback position. AudioCacheMap hands out copies, so reading the
 * fields of an item never races with the service changing the map.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    /** The full path of the cached file; "" when none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** True once the file has been downloaded into the cache (and not deleted since). */
    public boolean cached;
    /** Saved playback position in milliseconds; 0 starts the track from the beginning. */
    public int progress;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        state = other.state;
        cached = other.cached;
        progress = other.progress;
    }

    /** A blank item (state NONE, no file, not cached, position 0), for keys the cache lacks. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

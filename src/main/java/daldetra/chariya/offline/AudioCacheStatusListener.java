/*
 * A single-method callback, so a listener can be given as a short anonymous class.
 */
package daldetra.chariya.offline;

/**
 * Told by AudioCacheMap whenever an item changes (state, downloaded flag, file or saved
 * position), with the item's state after the change.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}

package daldetra.chariya.offline;

/**
 * The type by which the playlist screens hold the cache service (AudioCacheService implements
 * it). The screens only keep and clear such a reference and call nothing through it, so the
 * interface declares no methods.
 */
public interface AudioCacheOperations {
}

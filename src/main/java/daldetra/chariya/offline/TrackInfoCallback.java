/*
 * Single-method listener through which the track tag tasks deliver their result.
 */
package daldetra.chariya.offline;

/**
 * Receives the result of an AssetInfoTask or UrlTrackInfoTask on the main thread. The info is
 * null when the tags could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}

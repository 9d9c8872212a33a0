/*
 * Passes the URL to the inherited readTags with null as its first argument. onPostExecute then
 * hands the result, possibly null, to the callback.
 */
package daldetra.chariya.offline;

/**
 * Reads the tags of a track given by URL (a remote file or a local path).
 */
public class UrlTrackInfoTask extends BaseTrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public UrlTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(String url) {
        return readTags(null, url);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

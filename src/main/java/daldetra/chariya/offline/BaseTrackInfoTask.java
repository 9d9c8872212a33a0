package daldetra.chariya.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info tasks, so a screen can keep any of them in one field and cancel
 * it. Only the first argument given to execute() is used. Results are delivered from
 * onPostExecute, so callbacks run on the main thread and never after cancel().
 */
public abstract class BaseTrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        P param = params != null && params.length > 0 ? params[0] : null;
        return param != null ? load(param) : null;
    }

    /** Runs on the background thread. */
    protected abstract R load(P param);

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing left to free.
        }
    }
}

package daldetra.chariya.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Common base of the track-info tasks, so a screen can keep any of them in one field and cancel
 * it. Only the first argument given to execute() is used. Results are delivered from
 * onPostExecute, so callbacks run on the main thread and never after cancel().
 */
public abstract class BaseTrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        return load(params[0]);
    }

    /** Runs on the background thread. */
    protected abstract R load(P param);

    /**
     * Reads title, artist, album and year of an asset (afd) or, without one, of a URL or path;
     * null when they cannot be read.
     */
    static TrackInfo readTags(AssetFileDescriptor afd, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (afd != null) {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
            } else {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }
}

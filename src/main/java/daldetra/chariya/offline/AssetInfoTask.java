/*
 * Reads a bundled track's tags in the background from an asset file descriptor and hands the
 * result to a callback on the UI thread.
 */
package daldetra.chariya.offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The descriptor is closed when done.
 */
public class AssetInfoTask extends BaseTrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor afd) {
        try {
            // The finally block closes the descriptor even when readTags throws, so once execute
            // is called the task is the one that closes it.
            return readTags(afd, null);
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onPostExecute runs on the UI thread, so the callback may update views directly.
        callback.onTrackInfo(info);
    }
}

/*
 * Downloads files named in start intents one at a time on the IntentService worker thread and
 * reports each step as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * Each broadcast carries all the start intent's extras plus the source URI, so receivers can match
 * it to their request. Cancel intents are acted on at once in onStartCommand: they either flag the
 * running download or are parked in queuedCancels, which onHandleIntent checks before starting
 * each download. downloadFile resolves the target file, holds a Wi-Fi lock and passes a
 * ProgressListener to Downloader.download, and that listener hands its cancelled flag back on each
 * progress call. broadcastManager is set in onCreate, so every broadcast depends on onCreate
 * having run first.
 */
package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start intents are handled one at a time on a worker thread, while onStartCommand runs on the
 * main thread. That is why the cancel state, the current download's URI and timestamp, and its
 * progress listener with its flag are volatile.
 */
public class FileDownloader extends IntentService {
    // === Intent Actions ===
    private static final String ACTION_CANCEL = "daldetra.chariya.offline.FileDownloader.action.CANCEL";
    // === Broadcast Actions ===
    private static final String BROADCAST_DOWNLOADING = "daldetra.chariya.offline.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "daldetra.chariya.offline.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "daldetra.chariya.offline.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "daldetra.chariya.offline.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "daldetra.chariya.offline.FileDownloader.broadcast.ERROR";
    // === Broadcast Action Extras ===
    private static final String EXTRA_FROM_URI = "daldetra.chariya.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "daldetra.chariya.offline.extra.TO_PATH";
    private static final String EXTRA_PROGRESS_BYTES = "daldetra.chariya.offline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "daldetra.chariya.offline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "daldetra.chariya.offline.extra.ERROR_MESSAGE";
    // === Start Intent Extras ===
    private static final String EXTRA_ACCEPT_HEADER = "daldetra.chariya.offline.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "daldetra.chariya.offline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "daldetra.chariya.offline.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "daldetra.chariya.offline.extra.TIMESTAMP";
    /**
     * Stays null until onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy, cleared at the start of each handled download, and
     * read once downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * Holds the URI and timestamp of the most recent download intent; onStartCommand compares
     * cancel intents against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    // Cancels for queued URIs, by cancel timestamp; onHandleIntent skips those downloads.
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
    /**
     * Replaced on every download, so a cancel or onDestroy reaches only the listener of the
     * current download.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        // The simple class name becomes the name of the worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file, or null when the URI or path is null or an IOException occurred, in
     * which case ERROR has already been sent. If no file name can be guessed, the
     * IllegalArgumentException leaves onHandleIntent uncaught.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets the file name that URLUtil guesses from the URI, e.g.
            // directory /data/dl with the guessed name a.bin becomes /data/dl/a.bin.
            if (file.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
            // An existing file is returned without downloading or a DOWNLOADING broadcast, so
            // onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && file.exists()) {
                return file;
            }
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }
                final String toPathUpdated = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                // Put after the copied extras so they override them; TO_PATH is the resolved
                // absolute file, which can differ from a directory given in the start intent.
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPathUpdated);
                broadcastManager.sendBroadcast(intent);
                // Stored in the field before the download starts so that onStartCommand and
                // onDestroy can flag it while Downloader is running.
                progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                return file;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), originalIntent);
            } finally {
                // Released only while held, which covers the case where acquire failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so that the next progress callback returns true to
        // Downloader.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A CANCEL was acted on in onStartCommand; it only passes through the queue here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel stops only the download it was meant for; the next queued one still runs.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onHandleIntent and onStartCommand treat as
        // matching any cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the intent says otherwise.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // The ERROR broadcast may carry a null URI when that extra was missing.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // A cancel sent while this download was queued, unless stale, keeps it from running.
        final Long cancelTimestamp = queuedCancels.remove(fromUri);
        if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports CANCELLED whether or not a
        // file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file already produced ERROR or had invalid input, so no DOWNLOADED is sent for
        // it.
        if (file != null) {
            final String toPathUpdated = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, toPathUpdated);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent is passed on to the base class untouched.
            return super.onStartCommand(null, flags, startId);
        }
        final String action = intent.getAction();
        if (action != null && action.equals(ACTION_CANCEL)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
            boolean fresh = true;
            // A cancel stamped earlier than the current download is stale. For example, a cancel
            // at 90 against a current download at 100 leaves fresh false and falls through to the
            // queued branch.
            if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                fresh = false;
            }
            // A cancel with no URI stops whatever is running. An empty URI never matches anything.
            // The running download reports CANCELLED from onHandleIntent once it has stopped.
            if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && fresh)) {
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
            } else if (fromUri.length() > 0) {
                // A later cancel for the same URI overwrites the earlier timestamp.
                queuedCancels.put(fromUri, timestamp);
            }
        }
        // Cancel intents are queued as well; onHandleIntent returns on them at once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Built once per download; it forwards Downloader's progress as PROGRESS broadcasts and
     * reports back whether to stop.
     */
    final class ProgressListener implements Downloader.DownloadCallback {
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Stays 0 until Downloader calls setTotalBytes.
         */
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For example, totalBytes of 104857600 gives 5242880, while 10485760 gives 524288, so the
         * 2097152 minimum is used, as it is when totalBytes is still 0.
         */
        @Override
        public final int getChunkSize() {
            // Use a chunk size that's 5% of the file size with a minimum of 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152); // 2MB
        }

        @Override
        public final boolean onProgress(long bytesLoaded) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesLoaded);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}

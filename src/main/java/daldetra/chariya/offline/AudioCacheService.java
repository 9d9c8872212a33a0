package daldetra.chariya.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Keeps the working audio cache map, downloads audio files into the cache and saves/loads cache
 * files through the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services.
 */

public class AudioCacheService extends Service implements AudioCacheOperations {
    // Registry of audio cache maps, by cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    // Used to send and receive local broadcasts
    LocalBroadcastManager localBroadcastManager;

    // Listener told about status changes of cache items
    private AudioCacheStatusListener statusListener;

    // Intent broadcast objects we'll be listening for
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Various service-level data we'll be keeping track of
    private String currentFilename = "";            // AudioCache file currently in use
    private String savingFilename;                  // Cache file we're in the process of saving
    private String loadingFilename;                 // Cache file we're in the process of loading
    private String queuedFilename = "";             // Cache file to load after currently pending save operation
    private int activeDownloadCount;                // Number of active downloads, used for notification
    private long lastChangeTime;                    // Last time AudioCache changed state, for "save if changed" calls
    private long lastSaveTime;                      // Last time we saved the cache
    private Set<String> pendingDownloads;           // List of files we started a download for, but not finished yet

    // Foreground notification values
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Implementation of the AudioCacheMap delete listener
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(final String sourcePath, final String destinationPath, final boolean success) {
            if (success) {
                broadcastDeleted(sourcePath, destinationPath);
            } else {
                final String errorMessage = getString(R.string.unable_to_delete_file,
                        destinationPath);
                broadcastErrorMessage(sourcePath, errorMessage);
            }
        }
    };

    // The working AudioCacheMap for the current cache file
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    // Interface that notifies of status changes for a cache item
    private AudioCacheStatusListener cacheMapListener = new AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState status) {
            // Update time of last change we made
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            Intent outIntent = new Intent();
            outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.STATUS_CHANGE");
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra("daldetra.chariya.offline.extra.STATUS", status.name());
            outIntent.putExtra("daldetra.chariya.offline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(outIntent);

            // Let listeners know the status change too
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Internal function to display a "working" foreground notification and count the active
     * downloads shown by that notification.
     */
    private void showForegroundNotification(final Notification notification) {
        // Each call counts one more active download. The terminal DOWNLOADED, CANCELLED and ERROR
        // handlers count down and call stopForeground at zero. Calling startForeground again with
        // the same id replaces the shown notification.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the AudioCache object for the given filename, overwriting whatever may have
     * existed before.  A null map removes the registration.
     * @param filename  String reference we use to identify this map
     * @param map       Map we'll register
     */
    public static void registerCacheMap(final String filename, final AudioCacheMap map) {
        // Null or empty names are ignored. ConcurrentHashMap rejects null keys and values, which
        // is why a null map is turned into a removal instead of a put.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the specified AudioCacheMap from the registry
     * @param filename  String reference we use to identify this map
     * @return          AudioCacheMap that was registered, or null
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap result = null;
        // Returns null for a null or empty name, or before any map has been registered.
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Flags that a file is not found so we don't bother attempting to load it next time we need it
     */
    private static void markNotFound(Context context, final String filename) {
        // Stored under the key "notfound_" plus the filename in the "AudioCacheService"
        // preferences. apply writes to disk asynchronously, but the in-memory value is visible to
        // isMarkedNotFound at once.
        if ((filename != null) && (filename.length() > 0)) {
            // Put an entry in shared preferences that remembers we don't have this audio cache file
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the AudioCacheMap for the given filename, and saves it asynchronously
     * @param filename      String representing the file to save the cacheMap in
     * @param cacheMap      AudioCacheMap to save
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        // Only one save name is tracked. A second request for the same file is dropped until the
        // saver reports SAVED, CANCELLED or ERROR. A request for a different file replaces
        // savingFilename, and results for the earlier file then no longer match in
        // AudioCacheSaverReceiver.
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null) &&
                (!filename.equals(savingFilename))) {
            final Intent outIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered before the saver starts, so the registry already holds it
            // under filename.
            AudioCacheService.registerCacheMap(filename, cacheMap);
            outIntent.putExtra("daldetra.chariya.offline.extra.FILENAME", filename);
            savingFilename = filename;
            // On Android O and later, a service started this way must call startForeground shortly
            // after starting, or the system stops the app.
            ContextCompat.startForegroundService(AudioCacheService.this, outIntent);
        }
    }

    //region State management

    /**
     * Sets the working cache map, retrieving it from memory if it has already been loaded into
     * memory, else creates an empty map and starts loading the file from disk.  Marks the given
     * filename as being the current one.
     * @param filename      Name of the file to retrieve from memory or load from disk to memory.
     * @param callLoad      If true and the map was found in memory, the current working map is
     *                      merged into it.
     */
    private void setCurrentFilename(final String filename, final boolean callLoad) {
        // If the map is not in memory, the working map is replaced by a fresh empty one. Its
        // previous contents are not merged; they survive only if they are registered under their
        // own name.
        AudioCacheMap tmp = AudioCacheService.getCacheMap(filename);
        if (tmp == null) {
            // We need to load it from disk
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = this.cacheMapListener;
            // Registered before the load starts, so a getCacheMap lookup during the load finds
            // this map instead of null.
            AudioCacheService.registerCacheMap(filename, cacheMap);

            // Load it from disk
            loadFile(filename);
        } else {
            // Grab the map from memory
            tmp.deleteListener = this.deleteListener;
            tmp.statusListener = this.cacheMapListener;

            // tmp.merge(this.cacheMap) copies the working map into the one from memory, not the
            // other way round. switchCacheFile passes false after saving the old file, so the old
            // file's items do not leak into the new one.
            if (callLoad && (this.cacheMap != null) && (tmp != this.cacheMap)) {
                // The current working map is not the same as the one being retrieved from memory
                // so we keep anything currently in memory and transfer it to the one retrieved
                tmp.merge(this.cacheMap);
            }

            // Use the one retrieved from memory
            this.cacheMap = tmp;
        }

        // Mark this as the current one
        this.currentFilename = filename;
    }
    //endregion

    //region Utility methods
    /**
     * Returns true if the given filename is marked as not found.
     * @param filename  Short filename to check
     * @return          True if the file has been marked not found, else false.
     */
    private static boolean isMarkedNotFound(Context context, final String filename) {
        boolean result = false;

        // A null or empty name is never reported as not found.
        if ((filename != null) && (filename.length() > 0)) {
            // Check whether it's in shared preferences as already not existing
            android.content.SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Saves the cache if there's a change beyond when we last saved
     */
    private void saveIfChanged() {
        // Calling this repeatedly before the saver answers does not queue extra saves, because
        // startSaver drops a second request for the same name.
        if (hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent outIntent = new Intent();
        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI", fromUri);
        outIntent.putExtra("daldetra.chariya.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Saves the current AudioCache to disk in its own thread.
     */
    private void saveCurrentFile() {
        // Registers the map even when startSaver skips the save because this name is already being
        // saved. This keeps the map retrievable from memory after a switch away.
        AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
        saveCacheFile(this.currentFilename);
    }

    /**
     * Both values are wall-clock milliseconds. lastSaveTime moves only when the saver's SAVED
     * broadcast arrives, not when a save starts. Before any change both are 0, so nothing counts
     * as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every progress update changes the same builder. The channel id
        // must match the channel created in onCreate.
        if (this.notificationBuilder == null) {
            this.notificationBuilder =
                    new NotificationCompat.Builder(this.getApplicationContext(),
                            "audio_cache");
            this.notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so adding the same uri twice keeps one entry.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    //endregion

    //region Public service methods

    /**
     * Loads a cache file from storage, unless it's already being loaded.
     * @param filename              Short filename to load
     */
    final void loadFile(final String filename) {
        // Repeated requests for the file already being loaded are dropped. loadingFilename is
        // cleared by the loader receiver on a normal LOADED, on CANCELLED, and on non-merge
        // FILE_NOT_FOUND or ERROR.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFilename))) {
            // This is a real file, and we're not already loading it.  Protect for multiple requests.
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("daldetra.chariya.offline.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Convenience function to set the item's progress, delegating to the working cache map
     * @param key           Key for the item we're setting progress for
     * @param progress      Progress value that we want to set
     */
    public final void setItemProgress(final String key, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Convenience function to set the item's progress and status simultaneously, delegating to
     * the working cache map
     * @param key           Key for the item we're setting progress and status for
     * @param progress      Progress value
     * @param status        Status value
     */
    public final void setItemProgressStatus(final String key, final int progress,
                                            final CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // Notify listeners the file's now in the cache
        final Intent outIntent = new Intent();
        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.DOWNLOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI", fromUri);
        outIntent.putExtra("daldetra.chariya.offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Convenience function to set the item's status, delegating to the working cache map
     * @param key           Key for the item we're setting status for
     * @param status        Status we're setting the item to
     */
    public final void setItemStatus(final String key, final CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * Convenience function to set the item's downloaded flag, delegating to the working cache map
     * @param key           Key for the item we're setting the flag for
     * @param value         Flag value to set
     */
    public final void setItemFlag(final String key, final boolean value) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, value);
        }
    }

    /**
     * Hands the file download to the FileDownloader service to run asynchronously, downloading
     * from the given URI to the file cache.
     */
    public final boolean download(final String fromUri, final boolean overwrite,
                                  final boolean autoplay, final PendingIntent autoplayIntent) {
        // A uri already in pendingDownloads returns true without a second notification or a second
        // download request.
        if (isPending(fromUri)) {
            return true;    // Nothing more to do
        } else {
            // The shared builder keeps the last download's text and progress; start from none.
            getNotificationBuilder()
                    .setContentText("")
                    .setProgress(0, 0, false);

        }

        boolean result = false;

        if ((this.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Check if the item's in the cache map first, and if it's on the filesystem
            if ((!overwrite) && (this.cacheMap.isCached(fromUri))) {
                final String filePath = this.cacheMap.getFilePath(fromUri);
                final File file = new File(filePath);
                if (file.exists()) {
                    // It's already really downloaded
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    result = true;
                }
            }

            // When caching is not allowed and the item was not already on disk, nothing is queued
            // and the method returns false.
            if ((!result) && (CachePolicy.isCachingAllowed())) {
                // File's not in the cache, or we're overwriting, so we will fetch it now

                // Indicate that we're now queued for download
                this.cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the download directory is there
                final File downloadDirectory = new File(this.cacheMap.getDirectory());
                // The result of mkdirs is not checked; it also returns false when the directory
                // already exists.
                downloadDirectory.mkdirs();

                // Set the item's file path
                final String destinationPath = this.cacheMap.createFilePath(fromUri);
                // The path is stored in the map first, and TO_PATH below is read back from the
                // map.
                this.cacheMap.setFilePath(fromUri, destinationPath);

                // Start the download
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("daldetra.chariya.offline.extra.FROM_URI", fromUri);
                intent.putExtra("daldetra.chariya.offline.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                intent.putExtra("daldetra.chariya.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY", autoplay);
                // Stamps the cache file the download belongs to. FileDownloaderReceiver compares
                // it with currentFilename when results arrive.
                intent.putExtra("daldetra.chariya.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("daldetra.chariya.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("daldetra.chariya.offline.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");          // We're looking for a binary file
                intent.putStringArrayListExtra(
                        "daldetra.chariya.offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);

                // Add it to our list of files we're waiting for
                addPendingDownload(fromUri);
                showForegroundNotification(getNotificationBuilder().build());

                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the cache directory for the current working cache map
     * @return      Directory path, or an empty string
     */
    public final String getCacheDirectory() {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getDirectory();
        }
        return result;
    }

    final void broadcastDeleted(final String sourcePath, final String destinationPath) {
        // Notify listeners of successful delete
        final Intent outIntent = new Intent();
        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.DELETED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI", sourcePath);
        outIntent.putExtra("daldetra.chariya.offline.extra.TO_PATH", destinationPath);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastError() {
        // Broadcast an error with an empty FILE
        final Intent outIntent = new Intent();
        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("daldetra.chariya.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Loads the given cache file so it gets merged into the working map and deleted
     * @param filename          Short-cut key for this audio cache we want to merge
     */
    public final void mergeCachedFile(final String filename) {
        // Call the loader, and flag merge and delete
        if ((filename.length() > 0) && (!AudioCacheService.isMarkedNotFound(this, filename)) &&
                (!filename.equals(this.currentFilename))) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("daldetra.chariya.offline.extra.FILENAME", filename);
            intent.putExtra("daldetra.chariya.offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(final String file, final String message) {
        // Broadcast an error with its message
        final Intent outIntent = new Intent();
        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("daldetra.chariya.offline.extra.ERROR_MESSAGE", message);
        outIntent.putExtra("daldetra.chariya.offline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Switches the working audio cache map for another one from memory or disk.  Saves the
     * audio cache being switched away from, if there is one.
     * @param filename              The filename of the new audio cache to load / fetch from memory
     */
    public final void switchCacheFile(final String filename) {
        // If the filename is already current, nothing happens. If there is no current file yet,
        // the working map's items are kept and merged into the target. Otherwise the current map
        // is saved and then replaced without merging.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    // Nothing to switch to, we're there therefore do nothing.
                    return;
                } else if ((this.currentFilename == null) || (this.currentFilename.length() <= 0)) {
                    // No current file yet, so keep what's in the working map
                    setCurrentFilename(filename, true);
                    return;
                } else {
                    // Save the current cache before we switch away to the new cache.
                    saveCurrentFile();
                }
            }
            setCurrentFilename(filename, false);
        }
    }

    /**
     * Internal function returning true if the file has been queued for download in the FileDownloader
     * service, but not yet completed
     */
    final boolean isPending(final String fromUri) {
        if ((pendingDownloads != null) && (fromUri != null)) {
            return pendingDownloads.contains(fromUri);
        }
        // If we get here, we have either no active downloads, or the fromUri is null
        return false;
    }

    /**
     * Downloads the file to the cache directory without overwriting and without autoplay.
     */
    public final boolean downloadFile(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels current download
     * @param key       URL we're currently downloading
     */
    public final void cancelDownload(final String key) {
        if ((this.cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState status = this.cacheMap.getStatus(key);
            // Only QUEUED or DOWNLOADING items are cancelled; other states are left as they are.
            if ((status == CacheItem.CacheState.QUEUED) ||
                    (status == CacheItem.CacheState.DOWNLOADING)) {
                // Create the intent to cancel
                final Intent intent = new Intent("daldetra.chariya.offline.FileDownloader.action.CANCEL",
                        null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("daldetra.chariya.offline.extra.FROM_URI", key);
                intent.putExtra("daldetra.chariya.offline.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current cache file name, like the download request, so the cancel
                // result can be matched to it.
                intent.putExtra("daldetra.chariya.offline.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                // Send the intent to the FileDownloader service
                this.startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of an item.  Retrieves the filesystem path from the audio cache,
     * so it must exist as populated with an entry prior to using.
     * @param key       Resource locator for the item
     */
    public final boolean deleteCachedFile(final String key) {
        // Returns true once the item is cached, even if the path is empty or the delete is still
        // running. The actual outcome arrives as a DELETED broadcast or an ERROR broadcast.
        boolean result = false;
        if ((this.cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (CachePolicy.isCachingAllowed()) {
                if (this.cacheMap.isCached(key)) {
                    final String filePath = cacheMap.getFilePath(key);
                    if (filePath != null && filePath.length() > 0) {
                        final File file = new File(filePath);
                        if (file.exists()) {
                            // Start an asynchronous file delete process
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onComplete(final boolean success) {
                                    if (success) {
                                        // Mark the item as no longer downloaded
                                        cacheMap.setDownloaded(key, false);

                                        // Update the status to say "Ready"
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);

                                        broadcastDeleted(key, filePath);
                                    } else {
                                        // Something went wrong trying to delete the file
                                        final String errorMessage = getString(
                                                R.string.unable_to_delete_file, filePath);
                                        broadcastErrorMessage(key, errorMessage);
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // We can safely say the file isn't cached anymore
                            this.cacheMap.setDownloaded(key, false);
                            this.cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns object describing the specified key from the working map, or an empty item if
     * there's no working map.
     * @param key
     * @return      CacheItem describing the item's properties
     */
    public final CacheItem getCacheItem(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true if the specified item's in the cache map, else false.
     */
    public final boolean isItemLoaded(final String key) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.containsKey(key);
        }
        return result;
    }

    /**
     * Returns true if the working cache map reports the item as cached, else false.
     */
    public final boolean isCached(final String key) {
        boolean result = false;


        if (this.cacheMap != null) {
            result = this.cacheMap.isCached(key);
        }


        return result;
    }

    /**
     * Returns the full path to the cached file for key, else an empty string
     * @param key
     * @return      String file path to the cached file, or blank
     */
    public final String getFilePath(final String key) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getFilePath(key);
        }
        return result;
    }

    /**
     * Returns path to key's temporary working file.
     * @param key
     * @return      Full path to key's temporary working file, or an empty string
     */
    public final String getItemTempPath(final String key) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getTempPath(key);
        }
        return result;
    }

    final void broadcastLoaded(final String filename) {
        // Notify listeners that the cache file is now loaded
        final Intent outIntent = new Intent();
        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.LOADED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("daldetra.chariya.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(outIntent);
    }

    final void broadcastCancelled(final String filename) {
        // Notify listeners that the cache file operation was cancelled
        final Intent outIntent = new Intent();
        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.CANCELLED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("daldetra.chariya.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(outIntent);
    }
    //endregion

    //region Service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, for clients that bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get instance of local broadcast manager so we can send local notifications
        this.localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        // Get instance of notification manager for showing foreground notification
        this.notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Set up notification channels prior to showing notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get notification channel
            String channelName =
                    getString(R.string.audio_manager_notification_channel);
            // Low importance posts without sound. Creating a channel whose id already exists keeps
            // the user's settings, so repeated onCreate calls are harmless.
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    channelName,
                    importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Initialize working cache, and attach our status listener to it
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            // Use our own default settings
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        // The status listener is attached only here. Changes made to the map before onCreate are
        // neither broadcast nor timestamped.
        this.cacheMap.statusListener = cacheMapListener;

        // Set up our downloader broadcast event receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "daldetra.chariya.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(
                    "daldetra.chariya.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "daldetra.chariya.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Set up our saver broadcast event receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "daldetra.chariya.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts as an empty string rather than null; the equals checks in startSaver and
                // the receiver treat both the same.
                savingFilename = "";
            }
        }

        // Set up our loader broadcast event receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "daldetra.chariya.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(
                    "daldetra.chariya.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Set up our audio cache updater broadcast event receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "daldetra.chariya.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(
                    "daldetra.chariya.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Unset our broadcast receivers for FileDownloader
        if (downloaderReceiver != null) {
            // Receivers are unregistered before saveIfChanged. The saver's SAVED result for this
            // final save is therefore not seen by this instance, and lastSaveTime stays as it was.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unset our broadcast receivers for the saver, loader and updater
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save current file if it's changed
        saveIfChanged();

        // Release AudioCache object
        if (this.cacheMap != null) {
            // The listeners are detached after the save starts. The map itself stays reachable
            // through the registry under currentFilename.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    /**
     * Handles the save, load, download and delete actions sent to this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("daldetra.chariya.offline.AudioCache.action.START")) {
            // Don't do anything here
        } else if (action.equals("daldetra.chariya.offline.AudioCache.action.SAVE_CACHE")) {
            // Tell the saver thread to save the current cache in the specified filename
            // Get which file to save (it's the filename extra header value)
            String filename = intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Flag to only save if we have pending changes
            boolean onlyIfChanged = intent.getBooleanExtra("daldetra.chariya.offline.extra.ONLY_IF_CHANGED",
                    false);

            //  Save the file if we want to save it regardless, or it's changed
            if ((!onlyIfChanged) || (hasUnsavedChanges())) {
                saveCacheFile(filename);
            }
        } else if (action.equals("daldetra.chariya.offline.AudioCache.action.LOAD_CACHE")) {
            // Get which file to load (it's the filename extra header value)
            String filename = intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Start the loader thread
            loadFile(filename);
        } else if (action.equals("daldetra.chariya.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("daldetra.chariya.offline.AudioCache.action.DOWNLOAD")) {
            // Download the item
            final String fromUri = intent.getStringExtra("daldetra.chariya.offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("daldetra.chariya.offline.extra.OVERWRITE",
                    false);
            final boolean autoplay = intent.getBooleanExtra("daldetra.chariya.offline.extra.AUTOPLAY",
                    false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra("daldetra.chariya.offline.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("daldetra.chariya.offline.AudioCache.action.DELETE")) {
            // Delete the item
            final String fromUri = intent.getStringExtra("daldetra.chariya.offline.extra.FROM_URI");
            this.deleteCachedFile(fromUri);
        }
        // The system does not restart the service after killing it, so work started by lost
        // intents is not replayed.
        return Service.START_NOT_STICKY;
    }
    //endregion

    //region Audio Cache Saver
    /**
     * Execute the asynchronous process to save the audio cache to its storage location.
     * @param filename          Short-cut key for this audio cache
     */
    private void saveCacheFile(final String filename) {
        startSaver(filename, this.cacheMap);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Broadcast receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("daldetra.chariya.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Audio cache was saved
                final String filename =
                        intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");

                // Results for a name other than savingFilename are ignored. lastSaveTime is taken
                // when this broadcast is received.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Set the last save time to now
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that the operation is complete
                    final Intent outIntent = new Intent();
                    outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("daldetra.chariya.offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outIntent);

                    // Clear out save tracking information
                    savingFilename = "";

                    // If we're queued to load a file, do it
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("daldetra.chariya.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Audio cache _was_not_ saved
                final String filename =
                        intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");

                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Broadcast that the job was cancelled
                    broadcastCancelled(filename);

                    // Clear out save tracking information
                    savingFilename = "";

                    // If we're queued to load a file, do it
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("daldetra.chariya.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Generate an error
                final String filename =
                        intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");

                // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                // retries.
                if ((filename != null) && (filename.equals(savingFilename))) {
                    // Broadcast the error
                    broadcastError();

                    // Clear out save tracking information
                    savingFilename = "";

                    // If we're queued to load a file, do it
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Broadcast receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // For a merge, the loaded map is looked up in the registry under its own filename. It
            // absorbs the working map, becomes the working map, and is registered under
            // currentFilename. The source file is then deleted and marked not found, so
            // mergeCachedFile will not request it again.
            if ("daldetra.chariya.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Audio cache file was loaded, but not yet taken as this.cacheMap
                final String filename =
                        intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("daldetra.chariya.offline.extra.MERGE_AND_DELETE",
                            false);

                    boolean success = false;

                    if (mergeAndDelete) {
                        // The filename must not be the current one we're actually using
                        if ((filename != null) && (filename.length() > 0) &&
                                (!filename.equals(currentFilename))) {
                            final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                success = true;

                                // Transfer delete and status listeners
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheMapListener;

                                // If the cache map returned is not the same instance as the working
                                // one, and the working one is not null, then merge it.  Use the
                                // merged version as the working one.
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;

                                // Register the merged map for the current file
                                AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                                // Delete the source file on disk
                                File f = getFileStreamPath(filename);
                                final String filePath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(final boolean success) {
                                            // Nothing we can really do if it failed
                                        }
                                    }).execute(filePath);
                                }

                                // Remove the merged file's map from cacheMaps
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // The merged file's own registry entry is dropped; its contents
                                // now live under currentFilename.
                                if ((filename != null) && (filename.length() > 0) &&
                                        (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                    } else {
                        // Make sure this is the file loaded in our cache at the moment
                        if (filename.equals(currentFilename)) {
                            success = true;

                            // Switch to the loaded map, merging the working one into it
                            setCurrentFilename(filename, true);

                            // It's no longer queued
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                        }
                    }
                    if (success) {
                        // Counts the load or merge as a change, so the next saveIfChanged writes
                        // the merged result.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Merge loads are started by mergeCachedFile without loadFile, so they
                        // never set loadingFilename and must not clear it.
                        if (!mergeAndDelete) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("daldetra.chariya.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A load operation was cancelled
                final String filename =
                        intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");

                // Only a cancel for the file currently being loaded is reported; stale cancels are
                // dropped.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    // Make sure this is the file we're loading at the moment
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("daldetra.chariya.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Generate an error
                final String filename =
                        intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");

                final boolean isMergeAndDelete =
                            intent.getBooleanExtra("daldetra.chariya.offline.extra.MERGE_AND_DELETE",
                                false);

                // A missing merge source is remembered in shared preferences, and mergeCachedFile
                // then skips it.
                if (isMergeAndDelete) {
                    // Save that it's missing
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    // Make sure this is the file we're loading at the moment
                    // Broadcast the error
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("daldetra.chariya.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Generate an error
                final String filename =
                        intent.getStringExtra("daldetra.chariya.offline.extra.FILENAME");

                final boolean isMergeAndDelete =
                        intent.getBooleanExtra("daldetra.chariya.offline.extra.MERGE_AND_DELETE",
                                false);

                // Merge loads that fail are not reported, and loadingFilename is left alone.
                if (isMergeAndDelete) {
                    // Nothing to do for merge requests
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    // Make sure this is the file we're loading at the moment
                    // Broadcast the error
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    //endregion

    //region AudioCacheUpdater
    // Audio cache updater broadcast receiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Broadcast receiver
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("daldetra.chariya.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A download was recorded in another audio cache file
                final String key =
                        intent.getStringExtra("daldetra.chariya.offline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String toPath =
                            intent.getStringExtra("daldetra.chariya.offline.extra.PATH");

                    // If this was an autoplay type URL, send the autoplay intent
                    if (intent.getBooleanExtra("daldetra.chariya.offline.extra.AUTOPLAY",
                            false)) {
                        // Autoplay for a download recorded in another cache file fires here, once
                        // the updater has saved it.
                        final PendingIntent pendingIntent = intent.getParcelableExtra(
                                "daldetra.chariya.offline.extra.AUTOPLAY_INTENT"
                        );
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored
                            }
                        }
                    }

                    // Only downloads in pendingDownloads lower the counter. Others are still
                    // reported with broadcastDownloaded.
                    if (isPending(key)) {
                        // Just remove it from the pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // pendingDownloads is reset to null when empty, and isPending and
                                // addPendingDownload both handle null.
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the operation is complete
                        broadcastDownloaded(key, toPath);

                        // Cancel the foreground service notification if there are no more active
                        // downloads running
                        activeDownloadCount--;
                        // The count is clamped at zero so an extra terminal broadcast cannot push
                        // it negative. Pending changes are saved before stopForeground(true)
                        // removes the notification.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // Save pending changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not one of our pending downloads; still report it
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("daldetra.chariya.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Audio cache _was_not_ saved
                final String key =
                        intent.getStringExtra("daldetra.chariya.offline.extra.KEY");

                // Only pending downloads are counted down; the item's state in the working map is
                // not changed here.
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    // Just remove it from the pending list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Cancel the foreground service notification if there are no more active downloads
                    // running
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        // Save pending changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("daldetra.chariya.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Generate an error
                final String key =
                        intent.getStringExtra("daldetra.chariya.offline.extra.KEY");

                // Same handling as CANCELLED: the uri leaves the pending list and the counter goes
                // down, without a status change.
                if ((key != null) && (key.length() > 0) && (isPending(key))) {
                    // Just remove it from the pending list
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Cancel the foreground service notification if there are no more active downloads
                    // running
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;

                        // Save pending changes
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //endregion

    //region  FileDownloader
    // FileDownloader broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Broadcast receiver
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Execute callbacks
            final String action = intent.getAction();

            // The cache file name the download was started for
            final String fileName = intent.getStringExtra(
                    "daldetra.chariya.offline.extra.AUDIO_CACHE_FILENAME");
            // This is compared against currentFilename as it is when the broadcast arrives, not
            // when the download started. A switchCacheFile between the two turns a download of the
            // old file into a non-matching one.
            final boolean fileNameMatches = ((fileName != null) &&
                    fileName.equals(currentFilename));

            if ("daldetra.chariya.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Get the From URI
                final String fromUri = intent.getStringExtra("daldetra.chariya.offline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Handled when the download belongs to the current file, or when the working
                    // map already holds the uri, for example after a merge.
                    if ((fileNameMatches) ||
                            ((!fileNameMatches) && (cacheMap.containsKey(fromUri)))) {
                        // Flag that we're now downloading.
                        final String toPath = intent.getStringExtra("daldetra.chariya.offline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Add it to our list of things to watch for downloaded event first
                        addPendingDownload(fromUri);

                        // Broadcast that we're now downloading
                        final Intent outIntent = new Intent();
                        outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI", fromUri);
                        outIntent.putExtra("daldetra.chariya.offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(outIntent);
                    }
                }
            }

            if ("daldetra.chariya.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Get the From URI
                final String fromUri = intent.getStringExtra("daldetra.chariya.offline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Check if it's the item we're concerned about
                    if ((fileNameMatches) ||
                            ((!fileNameMatches) && (cacheMap.containsKey(fromUri)))) {
                        // Flag that we're downloaded.
                        final String toPath = intent.getStringExtra("daldetra.chariya.offline.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners notified of
                        // DOWNLOADED see the item as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // If this was an autoplay type URL, send the autoplay intent
                        if (intent.getBooleanExtra("daldetra.chariya.offline.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "daldetra.chariya.offline.extra.AUTOPLAY_INTENT"
                            );
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }

                        // Downloads for the current file or still pending count as active
                        final boolean wasActive = (fileNameMatches) || (isPending(fromUri));

                        // Remove it from the pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the download is complete
                        broadcastDownloaded(fromUri, toPath);

                        if (wasActive) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // Always save the cache for downloads that completed
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download was started for a cache file other than the current one, so it
                    // is handed to AudioCacheUpdater to be recorded in that file. All extras of
                    // the downloader broadcast are copied first, and then the three below are set
                    // on top of them. Its outcome comes back through AudioCacheUpdaterReceiver.
                    if (!fileNameMatches) {
                        // The download belongs to another cache file; let AudioCacheUpdater
                        // record it there.
                        final String toPath = intent.getStringExtra("daldetra.chariya.offline.extra.TO_PATH");

                        if ((fileName != null) && (!fileName.isEmpty()) && (fromUri != null) &&
                                (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
                            final Intent outIntent = new Intent(
                                    "daldetra.chariya.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // The original extras are copied first, so the three explicit extras
                            // below override any values of the same name.
                            if (intent != null) {
                                outIntent.putExtras(intent.getExtras());
                            }
                            outIntent.putExtra("daldetra.chariya.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                            outIntent.putExtra("daldetra.chariya.offline.extra.KEY", fromUri);
                            outIntent.putExtra("daldetra.chariya.offline.extra.PATH", toPath);
                            // The updater is started as a foreground service on Android O and
                            // later, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, outIntent);
                        }
                    }
                }
            } else if ("daldetra.chariya.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("daldetra.chariya.offline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((fileNameMatches) ||
                                ((!fileNameMatches) && (cacheMap.containsKey(fromUri)))) ) {
                    // Get the download progress bytes and total bytes values
                    final long progressBytes = intent.getLongExtra(
                            "daldetra.chariya.offline.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra(
                            "daldetra.chariya.offline.extra.TOTAL_BYTES", 0);

                    // Show the file name in the foreground notification
                    String filename = "";
                    // Only the last path segment is shown. For example, "/data/files/a.mp3" gives
                    // "a.mp3". Backslash is tried only when there is no forward slash, and a path
                    // without either is shown whole.
                    final String fullPath = intent.getStringExtra("daldetra.chariya.offline.extra.TO_PATH");
                    if (fullPath != null) {
                        String path = fullPath;
                        int lastSlash = path.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = path.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            path = path.substring(lastSlash + 1);
                        }
                        filename = path;
                    }

                    // Set the notification's progress
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place. The builder is shared, and download later resets its
                    // text and progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("daldetra.chariya.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The download was cancelled
                final String fromUri = intent.getStringExtra("daldetra.chariya.offline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Only handle items of the current file or known to the working map
                    if ((fileNameMatches) ||
                            ((!fileNameMatches) && (cacheMap.containsKey(fromUri)))) {
                        // The item's state changes here, not in cancelDownload, which only sends
                        // the request.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if ((fileNameMatches) || (isPending(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Cancel the foreground service notification if there are no more active downloads
                            // running
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // Save pending changes
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("daldetra.chariya.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                // On error we need to broadcast an error event
                final String fromUri = intent.getStringExtra("daldetra.chariya.offline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Only handle items of the current file or known to the working map
                    if ((fileNameMatches) ||
                            ((!fileNameMatches) && (cacheMap.containsKey(fromUri)))) {
                        // The item is marked ERROR before the broadcast, so listeners that query
                        // it see the new state.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // Broadcast any error message we got from the downloader, if we got one
                        final String errorMessage =
                                intent.getStringExtra("daldetra.chariya.offline.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is sent on the same ERROR action;
                        // otherwise an error with an empty FILE is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction("daldetra.chariya.offline.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("daldetra.chariya.offline.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(outIntent);
                        } else {
                            // Nope, there's no error message, just broadcast the downloader error
                            // as-is
                            broadcastError();
                        }

                        // Counted down only for the current file's downloads or ones still
                        // pending.
                        if ((fileNameMatches) || (isPending(fromUri))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Cancel the foreground service notification if there are no more active downloads
                            // running
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // Save pending changes
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    //endregion
}

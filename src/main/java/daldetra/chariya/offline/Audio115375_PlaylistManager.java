/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it when
 * older than the requested age, and publishes it as the shared current playlist. An EXPAND takes
 * that current playlist, rebuilds it with track data from four string-array resources and may save
 * the result; a SAVE writes the current playlist to a file. Each step records its status in a
 * field and in private shared preferences, so other components can poll progress through the
 * static helpers. A CANCEL is acted on in the main-thread start callback by flagging volatile
 * fields that the worker checks after loading or expanding.
 */
package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static daldetra.chariya.offline.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio115375_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus mirrors it to shared preferences.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced on every loadPlaylist and savePlaylist call, so a cancel reaches only the most
     * recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a single service instance; it is the input of EXPAND and SAVE and the
     * output of a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Stays set after an expansion finishes, so later isCancelled checks see the last expander
     * created.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL and never cleared, so every later LOAD handled by the same instance
     * reports a cancelled outcome and every later EXPAND skips the expansion.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to the superclass labels the worker thread.
     */
    public Audio115375_PlaylistManager() {
        super("Audio115375_PlaylistManager");
    }

    /**
     * Puts a maximum age of zero in the request, which makes loadPlaylist skip the staleness
     * check; the one-day default applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "daldetra.chariya.offline.Audio115375.PlaylistManager.action.LOAD", null, context,
                Audio115375_PlaylistManager.class);
        loadIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Common start of the action and broadcast names used in this class, so receivers can build
     * them.
     */
    public static String getActionPrefix() {
        return "daldetra.chariya.offline.Audio115375.PlaylistManager.";
    }

    /**
     * Runs on the single worker thread, one intent at a time; the action string picks the branch,
     * and each branch sets its status first so pollers see the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("daldetra.chariya.offline.Audio115375.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            final long maxAge = intent.getLongExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // An empty or missing name fails at once; the error broadcast has no file name extra
            // when the name is null.
            if (filename == null || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the status itself and returns a playlist only when it sets FRESH.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after loading, so a cancel that arrived mid-load discards even a playlist
            // that was read successfully.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The not-loaded broadcast carries the status name, letting receivers tell cases such
            // as STALE and NOT_FOUND apart.
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if ("daldetra.chariya.offline.Audio115375.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(EXPANDING);
            // Read once into a local, so a call to setCurrentPlaylist during the expansion cannot
            // change the input midway.
            Playlist compressedPlaylist = currentPlaylist;
            if (compressedPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = compressedPlaylist.id;
            // Missing resource ids default to zero, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist, so callers must pass all
            // four.
            int filesId = intent.getIntExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descrId = intent.getIntExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int tTypesId = intent.getIntExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = (! "".equals(saveFilename)) &&
                    intent.getBooleanExtra(
                            "daldetra.chariya.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else if (compressedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder is kept in a field so onStartCommand and onDestroy can cancel it
                    // while expand or build is still running.
                    expander = new Playlist.PlaylistExpander(
                                    compressedPlaylist.id,
                                    compressedPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descrId);
                        String[] trackTypes = resources.getStringArray(tTypesId);
                        Playlist.PlaylistExpander builder = expander;
                        // Copies the playlist-level fields that the expander constructor does not
                        // take, so the built playlist keeps them.
                        builder.baseUrl = compressedPlaylist.baseUrl;
                        builder.artworkFilename = compressedPlaylist.artworkFilename;
                        builder.artworkUrl = compressedPlaylist.artworkUrl;
                        builder.homeUrl = compressedPlaylist.homeUrl;
                        builder.shuffleMode = compressedPlaylist.shuffleMode;
                        Playlist expandedPlaylist = builder
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                        playlist = expandedPlaylist;
                    }
                }
            }
            // A cancel during expand or build is detected only after build returns, so that result
            // is discarded instead of published.
            if (expander != null && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            // On success AudioService is notified with the compressed input, broadcastExpanded
            // makes the expanded playlist current, and the optional save runs last, so a save
            // failure cannot undo the expanded broadcast.
            if (playlist != null) {
                setStatus(EXPANDED);
                AudioService.onPlaylistExpanded(compressedPlaylist);
                broadcastExpanded(playlist);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFilename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if ("daldetra.chariya.offline.Audio115375.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(SAVING);
            // SAVE always writes the shared current playlist; savePlaylist reports an error when
            // that playlist or the file name is missing.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(
                    "daldetra.chariya.offline.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("daldetra.chariya.offline.Audio115375.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * CANCEL takes effect while an earlier request is still running on the worker. The CANCEL
     * intent is still passed to the superclass and later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "daldetra.chariya.offline.Audio115375.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Setting cancelMode is the signal used to cancel the loader.
                loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which runs its own cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate precedes every onStartCommand and onHandleIntent call, so the manager exists
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The shared current playlist is updated before sending, so a receiver calling
     * getCurrentPlaylist on this broadcast gets the expanded playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra(
                "daldetra.chariya.offline.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like broadcastExpanded, makes the playlist current before sending and also carries the file
     * name it came from.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcastIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra(
                "daldetra.chariya.offline.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * File name and id are added only when non-null, so receivers must treat both as optional;
     * STATUS holds the status at send time.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            broadcastIntent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.PLAYLIST_ID", id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null on every path except a fresh, successful read; a plain cancel leaves the status
     * at LOADING, while failure, staleness and a missing file each set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading does not add to the age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before nowMillis,
                // the age exceeds maxAge and the result is STALE; a timestamp after nowMillis
                // gives a negative age, also STALE. A maxAge of zero or below skips the check.
                long ageMillis = nowMillis - loader.timestamp;
                if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                    setStatus(STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored; a stored name that matches no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(
                        "daldetra.chariya.offline.Audio115375.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * commit writes synchronously, blocking the worker until the preferences are stored.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(
                        "daldetra.chariya.offline.Audio115375.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance, and a status left by a service that never finished still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == EXPANDING);
    }

    /**
     * Every status change goes through here so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Lets other components supply the input for a later EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist. Success sets SAVED and broadcasts
     * the file name; a null playlist, a null or empty name, or an IOException all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Cancels a loader still loading or saving unless the status is SAVING, and an expander that
     * is running or pending.
     */
    @Override
    public void onDestroy() {
        if (status != SAVING &&
                loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}

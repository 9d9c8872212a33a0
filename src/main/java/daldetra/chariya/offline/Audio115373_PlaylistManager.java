/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The current playlist is kept in a static
 * field that outlives any single service instance: a successful load or expand replaces it, and
 * expand and save read it, so a load (or setCurrentPlaylist) must come before either. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can query progress through readStatus without binding. Cancel requests are handled in
 * onStartCommand, which flags the running loader or expander while onHandleIntent is still busy
 * with earlier work.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio115373_PlaylistManager extends IntentService {

	/**
	 * Each action selects one branch in onHandleIntent; cancel is also intercepted earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "daldetra.chariya.offline.Audio115373.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "daldetra.chariya.offline.Audio115373.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "daldetra.chariya.offline.Audio115373.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "daldetra.chariya.offline.Audio115373.PlaylistManager.action.CANCEL";

	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "daldetra.chariya.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "daldetra.chariya.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "daldetra.chariya.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "daldetra.chariya.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STORE_NAME = "daldetra.chariya.offline.Audio115373.PlaylistManager";
	private static final String PREF_NAME_STATUS = "STATUS";

	/**
	 * Default freshness limit for a load intent with no max-age extra: 24 * 3600 * 1000 =
	 * 86,400,000 ms.
	 */
	private static final long ONE_DAY_OLD_MILLISECS = 24 * 3600 * 1000;

	/**
	 * Static so the playlist survives the service being destroyed between intents; it is read on
	 * the worker thread and set from other callers through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio115373_PlaylistManager() {
		super("Audio115373_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "daldetra.chariya.offline.Audio115373.PlaylistManager.";
	}

	/**
	 * These checks read the persisted status, not the field, so they work while the service is
	 * stopped; a status left as LOADING by a killed process stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file is accepted whatever
	 * its timestamp.
	 */
	static Intent loadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio115373_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values are enum names written by
	 * putStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_STORE_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
			return PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS,
					status.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because IntentService runs queued intents one by one, so a cancel waiting
		// in the queue would only reach onHandleIntent after the work it should stop had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Do not interrupt the saving progress
		if (status != PlaylistStatus.SAVING) {
			// A loader still loading or saving is cancelled on destroy unless the service status
			// is SAVING.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		// A pending or running expansion is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			Playlist playlist;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_OLD_MILLISECS);
				// A missing or empty filename ends the load at once with ERROR_LOADING; no
				// filename extra is sent when it was null.
				if (filename == null || "".equals(filename)) {
					final String playlistId = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Checked after loading because a cancel can arrive while loader.load runs; the
				// loader and expander fields hold the last ones this instance created, so their
				// cancel state counts here too.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					final String playlistId = null;
					broadcastError(filename, playlistId);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The status name lets receivers tell why nothing was loaded, for example
					// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// playlist is replaced by the expanded build below, so the pre-expansion playlist
				// is kept to pass to AudioService.
				final Playlist original = playlist;
				String playlistId = playlist.id;
				// Each resource id defaults to 0 when the extra is absent.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				// cancelled is only true if a cancel arrived before this intent began.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
				} else if (playlist != null) {

					Resources r = getResources();
					if (r != null) {
						String[] files, titles, descriptions, trackTypes;
						files = trackTypes = null;
						titles = descriptions = null;
						// Stored in the field so onStartCommand and onDestroy can cancel it
						// mid-expansion.
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (expander != null) {
							files = r.getStringArray(filesId);
							titles = r.getStringArray(titlesId);
							descriptions = r.getStringArray(descriptionsId);
							trackTypes = r.getStringArray(trackTypesId);
							// We also expand some metadata
							expander.author = playlist.author;
							expander.version = playlist.version;
							expander.language = playlist.language;
							expander.date = playlist.date;
							expander.shuffleMode = playlist.shuffleMode;
							playlist = expander.expand(files, titles, descriptions,
									trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// Checked after expand returns, since a cancel can come in while expansion runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// The status is persisted before the broadcast, so a receiver calling
					// readStatus sees EXPANDED; broadcastPlaylistExpanded also replaces
					// currentPlaylist with the expanded build.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);
					broadcastPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Saving runs after the expanded broadcast, moving the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				return;

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on cancel, failure, a stale file or an I/O error, setting the matching status
	 * in each case except a plain cancel, which the caller reports.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		PlaylistStatus error = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long ageMilliSecs = now - loader.timestamp;
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds
				// the limit and the result is STALE; a negative age (a timestamp after now) is
				// also STALE, and a maxAge of 0 or less skips the test.
				if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			if (error != null) {
				setStatus(error);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
	 * error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand and onDestroy reach this save's
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored value in step; commit writes synchronously, so readStatus
	 * sees the new status once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_NAME_STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_STORE_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so every caller sets the status before broadcasting the
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(final String filename,
			final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced just before the broadcast is sent, so receivers that
			// call getCurrentPlaylist get the newly loaded playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}

package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio115293_PlaylistManager extends IntentService {
	/**
	 * Every action, broadcast and prefs name in this class begins with this string.
	 */
	public static String getPrefix() {return "daldetra.chariya.offline.Audio115293.PlaylistManager.";}
	private final static String PLAYLIST_MANAGER_PREFS_NAME = "daldetra.chariya.offline.Audio115293.PlaylistManager";
	
	//"action" intent parameters
	//this is the action that comes with the Intent used to load playlists
	private final static String LOAD_ACTION = "daldetra.chariya.offline.Audio115293.PlaylistManager.action.LOAD";
	/**
	 * Passes an explicit age of 0, so a load started from here never uses MAX_AGE_DEFAULT, which
	 * applies only when the extra is absent.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD_ACTION, null, context, Audio115293_PlaylistManager.class);
		//a maximum age of 0 accepts a playlist of any age
	    i.putExtra(FILENAME_KEY, filename);
        i.putExtra(MAX_AGE_KEY, 0L);
	    return i;
	}
	
	//this is the action that comes with the Intent used to expand playlists
	private final static String EXPAND_ACTION = "daldetra.chariya.offline.Audio115293.PlaylistManager.action.EXPAND";
	
	//this is the action that comes with the Intent used to tell the playlist manager
	//to save the current playlist
	private final static String SAVE_ACTION = "daldetra.chariya.offline.Audio115293.PlaylistManager.action.SAVE";
	
	//this is the action that comes with the Intent used to cancel the current work
	private final static String CANCEL_ACTION = "daldetra.chariya.offline.Audio115293.PlaylistManager.action.CANCEL";
	
	//action with which a Broadcast "success" Intent is sent after a playlist is successfully loaded
	private final static String PLAYLIST_LOADED_BROADCAST = "daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	//action with which a Broadcast Intent is sent when no playlist could be loaded
	private final static String PLAYLIST_NOT_LOADED_BROADCAST = "daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	//action with which a Broadcast "success" Intent is sent after a playlist is successfully expanded
	private final static String PLAYLIST_EXPANDED_BROADCAST = "daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	//action with which a Broadcast "success" Intent is sent after a playlist is successfully saved
	private final static String PLAYLIST_SAVED_BROADCAST = "daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	//action with which this service broadcasts an "error" result
	private final static String ERROR_BROADCAST = "daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.ERROR";
	
	//intent extras
	private final static String FILENAME_KEY = "daldetra.chariya.offline.PlaylistManager.extra.FILENAME";
	/**
	 * The extra keys use a different prefix from the actions. The same FILENAME_KEY and
	 * PLAYLIST_ID_KEY are reused in both request and broadcast intents.
	 */
	private final static String MAX_AGE_KEY = "daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String PLAYLIST_ID_KEY = "daldetra.chariya.offline.PlaylistManager.extra.PLAYLIST_ID";
	private final static String FILES_KEY = "daldetra.chariya.offline.PlaylistManager.extra.FILES_RES_ID";
	private final static String TITLES_KEY = "daldetra.chariya.offline.PlaylistManager.extra.TITLES_RES_ID";
	private final static String DESCRIPTIONS_KEY = "daldetra.chariya.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String TYPES_KEY = "daldetra.chariya.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_KEY = "daldetra.chariya.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//sent in broadcast Intents with the current status
	private final static String STATUS_KEY = "daldetra.chariya.offline.PlaylistManager.extra.STATUS";
	
	//maximum playlist age used when the load Intent has none (one day)
	private final static long MAX_AGE_DEFAULT = DateUtils.DAY_IN_MILLIS;
	
	//keep track of the playlist loader so we can tell it to stop
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these fields while
	 * onHandleIntent on the worker thread assigns them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * broadcast related fields
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * use a static instance so that new instances get the previous instance's playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * Static, so the playlist outlives each short-lived service instance and is shared by all of
	 * them.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * These checks read the persisted status, not a live instance. They report the last status any
	 * instance wrote, even after that instance has ended.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = Audio115293_PlaylistManager.readStatus(context);
		return (readStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = readStatus(context);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);
	}
	
	//the name used to set the worker thread name
	public Audio115293_PlaylistManager() {
		// IntentService runs every onHandleIntent call on one worker thread, so requests are
		// handled one at a time, in arrival order.
		super("Audio115293_PlaylistManager");
	}
	
	//every change in status is immediately saved to sharedPrefs
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//helper to set and save status
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The in-memory copy feeds the STATUS_KEY extra in broadcasts. The persisted copy is what
		// readStatus sees from other components.
		saveStatus("STATUS", newStatus);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		//if status is "saving" DO NOT STOP THE LOADER!!! just finish saving!!!
		if (status != PlaylistStatus.SAVING) {
			// Cancelling is cooperative: the loader only sees the new cancelMode and stops at its
			// next check.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		// The cancel requests above must be made before super.onDestroy runs.
		super.onDestroy();
	}
	

	/**
	 * A CANCEL intent queued here would only run after the current work finished, so cancellation
	 * is handled in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// An intent without this extra gets the one-day limit. A value of 0 or less
				// accepts a playlist of any age.
				long playlistMaxAge = intent.getLongExtra(MAX_AGE_KEY, MAX_AGE_DEFAULT);
				
				// A null or empty filename is rejected before any file access and reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, playlistMaxAge);
					//don't report a result if we were cancelled
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						//cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancelled load reports ERROR with the CANCELLED_LOADING status, even
						// if a playlist was read.
						broadcastError(filename, null);
					} else {
						// A null playlist covers NOT_FOUND, STALE and load errors. Receivers tell
						// these apart by the STATUS_KEY extra.
						if (playlist != null) {
							//report the loaded playlist
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							//bad
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					//error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expanding.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					//nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistToExpandId = playlistToExpand.id;
				
				Playlist playlist = null;
				
				// All four ids must name string-array resources. A missing extra gives 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				int filesArrayResId = intent.getIntExtra(FILES_KEY, 0);
				int titlesArrayResId = intent.getIntExtra(TITLES_KEY, 0);
				int descriptionsArrayResId = intent.getIntExtra(DESCRIPTIONS_KEY, 0);
				int typesArrayResId = intent.getIntExtra(TYPES_KEY, 0);
				String filenameToSave = intent.getStringExtra(FILENAME_KEY);
				// An empty filename turns saving off. A null filename does not, so savePlaylist
				// then reports ERROR_SAVING.
				boolean savePlaylistAfterExpanding = !"".equals(filenameToSave) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						//*** expand current playlist using resources ***
						String playlistId = playlistToExpand.id;
						String version = playlistToExpand.version;
						// Stored in the field before expanding, so onStartCommand and onDestroy
						// can cancel it mid-run.
						expander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] types = resources.getStringArray(typesArrayResId);
							// Local reference, so the configuration and expand() use the same
							// expander even if the field is replaced.
							Playlist.PlaylistExpander currentExpander = expander;
							// The expanded playlist inherits host, encoding, both metadata sets and
							// the shuffle mode from the source playlist.
							currentExpander.mediaHost = playlistToExpand.mediaHost;
							currentExpander.encoding = playlistToExpand.encoding;
							currentExpander.metadata = playlistToExpand.metadata;
							currentExpander.collectionMetadata = playlistToExpand.collectionMetadata;
							currentExpander.shuffleMode = playlistToExpand.shuffleMode;
							currentExpander.version = version;
							playlist = currentExpander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after expand() returns, because a cancelled expander may still have
				// produced a playlist.
				if (expander != null && expander.isCancelled()) {
					//cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpandId);
				} else {
					if (playlist != null) {
						// Order: status, AudioService gets the source playlist, the broadcast
						// makes the expanded one current, then the optional save.
						setStatus(PlaylistStatus.EXPANDED);
						
						//pass on the playlist from which this playlist was expanded
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						//report the expanded playlist
						broadcastPlaylistExpanded(playlist);
						
						if (savePlaylistAfterExpanding) {
							// This overwrites the EXPANDED status with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filenameToSave);
						}
					} else {
						//error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpandId);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// A null current playlist or a missing filename ends in an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				//don't do anything ... onStartCommand does it all
			}
		}
	}
	
	//we can catch the cancel at onStartCommand, so that the cancelled flag
	//can be set even while loading/expanding the playlist.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				// Runs on the main thread, so the flag and the cancel calls reach work already
				// running on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
		// The CANCEL intent still goes to IntentService, which queues it. onHandleIntent treats it
		// as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* LOAD 
	 * ============================================================
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAge) {
		// Returns null when the load is cancelled, failed, stale or not found, or throws an
		// IOException. The status records which.
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from when loading started. With the one-day limit 86400000, a
				// file saved 2 h earlier has an age of 7200000 and is fresh.
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					//loading was cancelled or failed
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return newPlaylist;
				}

				long fileTimestamp = loader.timestamp;
				long fileAge = start - fileTimestamp;
				// A negative age (a timestamp later than start) is treated as stale unless the age
				// limit is 0 or less.
				if (playlistMaxAge <= 0 || (fileAge >= 0 && fileAge <= playlistMaxAge)) {
					newPlaylist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the broadcast. currentPlaylist only changes
					// later, in broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(newPlaylist);

				} else {
					//considered a "stale" load
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fileNotFoundException) {
				//there is no saved playlist file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return newPlaylist;
	}

	/* SAVE
	 * ============================================================
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Any failure, including null or empty arguments, ends as ERROR_SAVING with the filename
		// in the broadcast.
		boolean savedPlaylist = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					savedPlaylist = true;
					// Sent only when save() returns without an IOException.
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedPlaylist) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/* BROADCASTS
	 * ============================================================
	 */
	//makes the loaded playlist the current one and announces it
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so receivers calling getCurrentPlaylist see this playlist.
			currentPlaylist = playlist;
			
			broadcastIntent.putExtra(FILENAME_KEY, filename);
			broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_KEY, status.name());
		broadcastIntent.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending, so receivers calling getCurrentPlaylist get the expanded
			// playlist.
			currentPlaylist = newPlaylist;
			
			broadcastIntent.putExtra(PLAYLIST_ID_KEY, newPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_KEY, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_KEY, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/* Static helpers 
	 * ============================================================
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Must match the key that setStatus passes to saveStatus.
			String statusKey = "STATUS";
			if (prefs.contains(statusKey)) {
				// The enum constant name is persisted. Renaming a PlaylistStatus constant makes
				// valueOf throw IllegalArgumentException for an older stored value.
				result = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and progress is stored as a PlaylistStatus name in
 * private SharedPreferences so other components can poll it through the static readers. A
 * successful load or expand stores its result in the static sharedPlaylist. Expand and save both
 * read from sharedPlaylist. Cancel requests are caught in onStartCommand on the main thread, which
 * sets a volatile flag and signals the current loader or expander while the worker is still busy.
 * onDestroy sends the same cancel signals but leaves the loader alone while the status is SAVING.
 */
package daldetra.chariya.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio115295_PlaylistManager extends IntentService {

	/**
	 * The action names share this prefix, and getActionPrefix exposes it to callers that build
	 * matching intent filters.
	 */
	private static final String ACTION_PREFIX = "daldetra.chariya.offline.Audio115295.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Extra keys used both on incoming request intents and on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "daldetra.chariya.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "daldetra.chariya.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "daldetra.chariya.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "daldetra.chariya.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "daldetra.chariya.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file and key under which setStatus commits the current status as its
	 * enum name.
	 */
	private static final String STATUS_PREFS = "daldetra.chariya.offline.Audio115295.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance for as long as the process lives. It is
	 * replaced only after a load or expand succeeds without cancellation.
	 */
	private static Playlist sharedPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled; // set by a cancel request in onStartCommand

	/**
	 * In-memory copy of the status. setStatus keeps it in step with the persisted value, and
	 * broadcasts report it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio115295_PlaylistManager() {
		super("Audio115295_PlaylistManager");
	}

	
	/**
	 * These readers go to SharedPreferences, not the field, so they work without a service
	 * instance and see the last committed value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
		
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	// Builds a load request that accepts a saved playlist of any age.
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio115295_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check because loadPlaylist compares age only when maxAgeMillis >
		// 0. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFS,MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			// Stored values come from name(), so valueOf maps them back to constants. A stored
			// string that matches no constant would make valueOf throw IllegalArgumentException.
			return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, defaultStatus.name()));
		}
		return defaultStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they are delivered only inside the app
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. Otherwise an active loader is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				// is running and not saving
				// cancel
				loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// is running
			// cancel
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Status is set before any work so pollers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// An empty or null name fails right away with ERROR_LOADING. broadcastError adds
				// the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}
				
				Playlist loadedPlaylist;
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Only report the result if nothing has been cancelled
				if (!cancelled && 
						( (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) ) {
					// The not-loaded broadcast carries the status loadPlaylist left behind, such
					// as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
					// loaded.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			sharedPlaylist = loadedPlaylist;
			    			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
			    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
			    			broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		    			broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Any cancellation overrides the status loadPlaylist set, and even a
					// successfully read playlist is dropped without touching sharedPlaylist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and reports ERROR_SAVING if sharedPlaylist
				// is null or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
   				savePlaylist(sharedPlaylist, filename);
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING); 
				// Snapshot of the shared playlist, whose id and metadata seed the expander.
				Playlist playlist = sharedPlaylist; 

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}

	            final String playlistId = playlist.id;
				// Missing extras give id 0, which is not a valid resource, so getStringArray below
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test. With the extra set to true,
				// the flag is true and savePlaylist later rejects the null name, ending in
				// ERROR_SAVING.
				boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

	            Playlist expandedPlaylist = null;
				
				if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlist.id);
				} else {
		            Resources resources = getResources();

		            if (resources != null) {
						// A new expander is created per request and stored in the field so
						// onStartCommand and onDestroy can cancel it mid-run. The metadata of the
						// current playlist is copied onto it before expanding.
						expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
			            
			            if (expander != null) {
				        	final String[] files = resources.getStringArray(filesResId);
				        	final String[] titles = resources.getStringArray(titlesResId);
				        	final String[] descriptions = resources.getStringArray(descriptionsResId);
				        	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				        	
				        	expander.description = playlist.description;
				        	expander.imageName = playlist.imageName;
				        	expander.author = playlist.author;
				        	expander.category = playlist.category;
				        	expander.shuffleMode = playlist.shuffleMode;
			            	expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
			            }
		            }
				}
	            
				// This check catches a cancel that arrived after expand started.
				if (expander != null && expander.isCancelled() ) {
	        		// expansion was cancelled while it was running
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId); 
	        		return;
	            }

	            if (expandedPlaylist != null) {
					// The shared playlist is replaced by the expanded one, so a later save request
					// writes the expanded version.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			sharedPlaylist = expandedPlaylist;
		    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
		    			broadcastManager.sendBroadcast(broadcastIntent);
					}
	
					// The chained save runs on this same worker call, moving the status from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (savePlaylistAfterExpanding) {
	    				savePlaylist (expandedPlaylist, filename);
	    			}
	            }
				else {
					// This is reached when no expanded playlist was built, for example when
					// getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId); 
	            }
	
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so the flag and cancel
			// signals reach work that is already running on the worker thread. stopSelf leads to
			// onDestroy, which repeats these signals.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent,flags,startId);
	}

	// private non-static methods operating on 'status' and using SharedPreferences
	
	private void setStatus(PlaylistStatus newStatus) {
		// commit is synchronous, so once setStatus returns, readStatus from another component sees
		// the new value.
		status = newStatus;
		saveStatus(STATUS_KEY,newStatus);
	}

	private void saveStatus(String key,PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS,MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, newStatus.name());
				sharedPreferencesEditor.commit(); 
			}
		}
	}
	
	// broadcast methods
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field at broadcast time, so every caller sets the status
		// before calling here.
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// private non-static helper methods called by onHandleIntent()

	// Saves the playlist to the given file using a new loader, then reports the result.
	private void savePlaylist(Playlist playlist, String filename) { 
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus( PlaylistStatus.SAVING );
			// The save loader replaces the field so cancel requests can reach it. onDestroy spares
			// it only while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this,filename);
				// The return skips the ERROR_SAVING path below.
				setStatus( PlaylistStatus.SAVED ); 
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached when the guard fails or when save throws IOException.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError(filename,null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_FILENAME,filename);
    	broadcastManager.sendBroadcast(broadcastIntent);
	}

	// private non-static methods utilizing instance fields of the class

	// Loads the playlist from the given file with a new loader.
	// Returns null if the file is missing, unreadable or older than maxAgeMillis (when maxAgeMillis > 0),
	// or if the loader was cancelled or failed.
	private Playlist loadPlaylist (String filename, long maxAgeMillis) { 
		
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) return result;

		try {
			
			// The time is taken before loading, so time spent reading the file does not count
			// toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this,filename);
			
			// Returns null; a failed load is ERROR_LOADING, a cancelled one keeps LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				// A failed load becomes ERROR_LOADING. A cancelled load leaves LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			
			// Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms before
			// now, the age is over the limit and the result is STALE. A timestamp later than now
			// gives a negative age and is also STALE.
			long age = now - loader.timestamp;
			if (maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {
				setStatus( PlaylistStatus.STALE );
				return result;
			}

			// Only a fresh, uncancelled load reaches readPlaylist, and AudioService is told about
			// the new playlist.
			result = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);

		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND, not ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return result;
	}

}

/*
 * Runs a screen for a fixed set of audio tracks with play, pause, previous, next, shuffle, repeat
 * and a seek bar, while playback runs in a bound AudioService and download state is kept in a
 * bound AudioCacheService. The list is either built from resource arrays or, when those arrays
 * call for expansion, loaded or expanded by Audio115375_PlaylistManager. The manager's local
 * broadcasts replace the playlist field and hand it to the service. onStart binds both services
 * and registers four receivers; onStop saves an expandable list, unbinds and unregisters them. Row
 * context menus open info dialogs, set sounds behind two permission steps, share tracks and drive
 * cache actions.
 */
package daldetra.chariya.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so taps on controls and rows all land in this instance.
 */
public class Audio115375 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so all instances share one helper; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; it is null before the
	 * first connection, so callers test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection callback until onStop unbinds or the service disconnects;
	 * onStart binds again only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started sync, begun either by the cache connection or by a LOADED
	 * broadcast; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The track-info dialog's contents and scroll offset live in these fields rather than in the
	 * dialog. This lets onSaveInstanceState store them and onCreate refill the dialog after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while info for this track is being fetched behind progress dialog 3; it is saved as
	 * "GettingTrackInfo" so a recreated activity knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * The background fetch now running; it is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	BaseTrackInfoTask trackInfoTask;
	/**
	 * isNewUrl compares track URIs against this, so a stream whose info could not be read is not
	 * queried again. It is volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastBadUrl;
	/**
	 * Set from Playlist.isExpandable over the track-type and file arrays, or restored from the
	 * bundle. It decides whether the list goes through the playlist manager and whether onStop and
	 * onRestart save and reload it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When true, the first track is started once both the list and the service are available;
	 * refreshList and the service callback each clear it after acting on it.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that method
	 * removes the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once refreshItem is found; it is also saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for an expandable list
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is up; the dialog's OK and cancel handlers clear it, and
	 * updateTrackInfoViews does nothing while it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheOperations cacheObserver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A value of -1 means not filled yet. onCreate fills it from AppUtils.getThemeColor, and both
	 * share paths hand it to AppUtils.getAppName.
	 */
	int defaultTitleRes = -1;
	/**
	 * Hold the request code (1 ringtone, 2 notification, 3 alarm) and the row index carried from
	 * the context menu through the write-settings screen and the storage prompt. A value of -1 in
	 * both means nothing is pending; each dialog or permission outcome resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read fresh from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints, replaced by applyThemeColors during onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound is set when the
	 * connection arrives. Checking both keeps onStart from binding again while a bind is pending,
	 * and lets onStop release a bind that never connected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the track context menu; each one is checked both when the menu is built
	 * and when its item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action
	 * button.
	 */
	private boolean shareButtonVisible = true;
	/**
	 * Phase of the paused-time blink: each Blinker tick applies this value and then flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created during construction on the UI thread, so runnables posted to it run there even when
	 * a fetch callback posts them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation, captured once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
	 * Whichever of refreshList and the service callback first runs with both list and service
	 * ready consumes it and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The AudioService binding; the connection callback is where the activity and the service
	 * settle on one playlist and where a pending auto-play starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service object is read through the binder's serviceRef, and the steps below
			// still test audioService for null.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// updateUi runs before the playlists are reconciled, so the controls first show
			// whatever the service already plays.
			updateUi();
			// A service that is already paused on this list starts the time blink at once instead
			// of waiting for a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startTimeBlink();
			}
			// When the service holds a non-empty list that isSameAs this one, the service's own
			// instance replaces the local field and the adapter's list, so current index and
			// player state are shared rather than copied. An empty or missing service list is
			// given this activity's list instead.
			if (playlist != null && audioService != null) {
				Playlist serviceRunningPlaylist = audioService.getPlaylist();
				if (serviceRunningPlaylist != null && serviceRunningPlaylist.size() != 0) {
					if (playlist.isSameAs(serviceRunningPlaylist)) {
						playlist = serviceRunningPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceRunningPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// Worked case: with autoPlayTrack 2, the condition reads stopped || (paused && not
				// same list). If the service is paused on a different list, track 2 starts. If it
				// is paused on this same list, nothing starts, but the request is still consumed.
				if (autoPlayTrack >= 0) {
					// As in refreshList, the user's own playback is not interrupted.
					if (audioService.isStopped() || audioService.isPaused()
							&& !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The icons come from the saved preferences, or from the list or service when nothing
			// is saved.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * The AudioCacheService binding; each connection selects the cache files and starts a new
	 * CacheSyncTask over the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			// The sync reads cache entries, so it is started only after both the file switch and
			// the merge calls have returned.
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.mergeCachedFile("Audio115375_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};
	// Toggles the current time label while playback is paused.
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
	 * own after a pause or stop; updateUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// getPosition gives -1 when there is no position, and the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track. Artist, album and year are added after the title in
	 * parentheses, comma-separated, in that order. For example, title "Song", artist "A" and year
	 * "1999" give "Song (A, 1999)". Album "B" and year "1999" give "Song (B, 1999)", and a year
	 * alone gives "Song (1999)". A shareable URI is appended after a space. Without a title the
	 * URI alone is used, and a null item gives an empty string. The result is always formatted
	 * through listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String string = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				string = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					string = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, string);
	}

	/**
	 * The storage step of setting a sound, reached once write-settings access is held. It records
	 * the request and row, then asks for storage access if it is missing, first showing a
	 * rationale dialog when the system says one is due. When access is already held, the sound is
	 * set at once. Otherwise onRequestPermissionsResult continues with the same request code.
	 */
	private void ensureStoragePermission(int permissionCode, int trackIndex) {
		this.pendingPermissionRequest = permissionCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending code is used as the request code, so
								// onRequestPermissionsResult can tell ringtone (1), notification
								// (2) and alarm (3) apart.
								ActivityCompat.requestPermissions(Audio115375.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
			return;
		}
		// Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other code
		// sets nothing, and the pending state is cleared either way.
		if (permissionCode == 1) {
			startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
		} else if (permissionCode == 2) {
			startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		} else if (permissionCode == 3) {
			startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing the maximum age in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver, and the second one leads to expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAgeMillis) {
		Intent intent = new Intent("daldetra.chariya.offline.Audio115375.PlaylistManager.action.LOAD", null, this,
				Audio115375_PlaylistManager.class);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", "Audio115375_playlist.json");
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside tap reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Fills the trackInfo* fields for dialog 2. With stream info, the title becomes the track
	 * title, two line separators and the current song title; the song title is skipped when it is
	 * empty. The stream text then holds five lines: online or offline status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are always blanked, so
	 * updateTrackInfoViews hides those sections; the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// empty() is compared by identity, so only that shared value counts as "no stream info".
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
					? audioItem.title + separator + separator + shoutcastInfo.getSongTitle() : audioItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from the fetch callbacks, with the dialog work posted to the UI thread. Task and item
	 * are cleared first, progress dialog 3 is removed before dialog 2 is shown, and the scroll is
	 * reset so the new dialog opens at the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Forgets the running track-info fetch and its item, once progress dialog 3 is gone.
	 */
	void hideProgress() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A newly shown track-info dialog starts scrolled to the top.
	 */
	void resetTrackInfoState() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon with the indicator tint; SHUFFLE keeps the current
	 * drawable and takes the control tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list, the service's list and the preference, then shows message
	 * when it is non-empty. Switching to SHUFFLE reorders at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				// The rows show the new order at once, so a tapped row plays the track it names.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		// The service may hold a separate instance of the list, and it is reshuffled only when its
		// order differs from the local list's. When both fields hold the same instance, the
		// shuffle above has already reordered it. With no local list, the service's list is always
		// reshuffled.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes before returning, so the next getShuffleMode call reads the new
				// value.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the indicator tint, and ONE_TRACK shows the repeat-one
	 * icon with the control tint. ALL_TRACKS shows the plain icon with the control tint, because
	 * the filter set after the switch replaces the primary-colour filter set in that case.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the local list, the icon and the REPEAT_MODE preference; message
	 * is shown only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this list, so a service busy with another list still shows play here. The
	 * buttons are looked up once and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for null and for the URI stored as lastBadUrl; onPrepareDialog uses it to decide
	 * whether to query a stream again.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * The cache service resolves the name to a path. The result is false when that service is not
	 * bound or the name is null or empty, so an unbound service makes every cached file look
	 * absent.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Write-settings access is granted on the system settings screen, so OK opens that screen for
	 * this package with request code 50. onActivityResult then either goes on to
	 * ensureStoragePermission or clears the pending request; cancel or back clears it here.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
		this.pendingPermissionRequest = permissionCode;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:daldetra.chariya.offline"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One Toast object is reused, so a quick run of messages updates a single toast's text; null
	 * and empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track when it is the same list.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginMerge();
				// If the service's list differs from this activity's list and is also not the same
				// list as the loaded one, the method returns without touching the service, which
				// keeps its own list. If the service's list matches the local list, the loaded
				// list simply takes over, carrying the service's player state.
				if (!servicePlaylist.isSameContent((Object) playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's current index is kept when its item is still the service's
					// current item. Otherwise the current item is searched in the loaded list,
					// first as an item and then by URI. For example, if index 4 of the service's
					// list no longer holds the current item and the loaded list has that item at
					// 2, the loaded list is set to 2. An index of -1 is not applied.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded list takes over the service's player state, so rows and buttons show
				// the state of what is playing.
				loadedPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached when the service had no list, or one that matches or equals the loaded one.
			// In every case the loaded list replaces the service's list and resumePosition is reset
			// to 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * A primaryColor of -1 means no colour was supplied. In that case the toolbar theme's primary
	 * colour is used when that attribute resolves; otherwise controlColor keeps its value.
	 * indicatorColor is the theme's secondary colour, falling back to controlColor, and tints only
	 * shuffle and repeat. Play, pause, previous, next, the title and both time labels take
	 * controlColor.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeRes));
				controlColor = primaryColor;
			}
		} else {
			controlColor = primaryColor;
		}
		indicatorColor = controlColor;
		int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			indicatorColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeRes), controlColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * Checks, in order, external storage, a playlist, a valid row, a non-live track and, for the
	 * ringtone type only, telephony. Each failure shows a long toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist's folder and the sound type.
	 */
	private void startSetRingtone(int clickedIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(clickedIndex)) {
					audioItem = playlist.getItem(clickedIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("daldetra.chariya.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("daldetra.chariya.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("daldetra.chariya.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Requires an adapter row at the index and a service object; otherwise only the list's current
	 * index moves. The service gets this list with resume reset and auto-resume off, then a play
	 * intent carrying the index. trackTitleView is dropped so the next setTrackTitle looks the
	 * view up again. When the service is not bound, the same intent binds it and
	 * onServiceConnected updates the UI; otherwise updateUi runs now.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateUi();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the display name of a RingtoneManager type for toasts. Any other type throws
	 * IllegalArgumentException; in this class startSetRingtone is only called with the three
	 * handled types.
	 */
	private String getRingtoneTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * statusText keeps the text even when the view is missing. updateUi and the state receiver
	 * compare it against no_track, and it is saved across recreation.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Publishes a list built without tracks (name, load mode, current shuffle and repeat modes,
	 * originating activity) through the manager's static setter. It then asks the manager to
	 * expand that list from the four resource arrays and save it to the JSON file. The refresh
	 * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("daldetra.chariya.offline.Audio115375.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio115375_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.name = "Audio115375/playlist_3";
		playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.originatingActivity = getClass().getName();
		// The list is set before the service is started, so the EXPAND request works on this
		// shell.
		Audio115375_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio115375_track_files);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio115375_track_titles);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio115375_track_descriptions);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio115375_track_types);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", "Audio115375_playlist.json");
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its list, then scrolls back
	 * to the saved position. With both list and service ready, a pending launch track or
	 * first-track request starts only when the service is stopped, or paused on a different list.
	 * The request is consumed whether or not playback starts.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio115375));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without either request, this return leaves autoPlayFirst unchanged.
				if (!autoPlayFirst) {
					return;
				}
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position uses
	 * the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("daldetra.chariya.offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved mode wins over the list's and the service's. Because the lookup defaults to OFF, the
	 * fallback chain is reached only when getPrefs returns null. A stored name that is not an enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedRepeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			} else {
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedShuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). When a
	 * list exists, it also stores the list's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up when it is not held; the label is reset even when no bar is found.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when the service object exists and its list isSameAs this activity's list. It
	 * gates the seek bar, the pause button, previous and next, and every service broadcast.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier versions true is returned.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only a reported
	 * PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The refresh item's action view is expanded as the animation. Before the menu exists, the
	 * request is kept in startProgressWhenActionReady instead.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else {
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a later onCreateOptionsMenu does not start an outdated
	 * animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Looks the seek bar up again on each call. While the service plays this list, the bar is
	 * enabled. Once the service is prepared, the bar gets the duration as maximum plus the current
	 * position and total time, and the one-second updater starts if playing. Otherwise every
	 * control resets to 0:00, the title becomes no_track, the blink stops and the rows are
	 * redrawn.
	 */
	private void updateUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text is used only when nothing meaningful is shown yet, so a
					// title already set by a broadcast or restored state stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call. Only user touches act, so setProgress
				// calls from the updater and receivers never move playback. A seek is sent only
				// while this list plays, though the label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The list reaches the manager through the static setter before SAVE is started. It is written
	 * to the JSON file that loadPlaylistFromCache and the play-once-cached load intent read.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("daldetra.chariya.offline.Audio115375.PlaylistManager.action.SAVE", null, this,
				Audio115375_PlaylistManager.class);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", "Audio115375_playlist.json");
		Audio115375_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Forces the label visible so stopping on a hidden phase does not leave it blank; nothing
	 * happens before currentTimeView has been looked up.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored; a valid row plays through playTrackAt and logs a Play event.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio115375");
	}

	/**
	 * The group id names the action and the item id carries the row index, which
	 * onContextItemSelected reads back. The info entry (group 6) needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// The cache actions (groups 11 to 19) of a track that can be cached, each offered when
			// it applies to the track's cache state.
			if (audioItem != null && audioItem.isDownloadable()) {
				// Without a bound cache service, the entries are chosen from CacheItem.empty().
				CacheItem cache = audioCacheService != null
						? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				// Worked cases: a queued, uncached file with progress 0 gets stop caching (13) and
				// play (14). A cached file that is paused with progress gets play from cache (15),
				// stop (17), reset position (18) and delete (19).
				boolean playing = cache.state == CacheItem.CacheState.PLAYING
						|| cache.state == CacheItem.CacheState.STREAMING;
				boolean paused = cache.state == CacheItem.CacheState.PAUSED;
				if (cache.state == CacheItem.CacheState.QUEUED
						|| cache.state == CacheItem.CacheState.DOWNLOADING) {
					contextMenu.add(13, index, 0, R.string.audio_context_menu_stop_caching);
				} else if (!cache.cached) {
					contextMenu.add(11, index, 0, R.string.audio_context_menu_play_once_cached);
					contextMenu.add(12, index, 0, R.string.audio_context_menu_start_caching);
				}
				if (playing) {
					contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
				} else if (cache.cached) {
					contextMenu.add(15, index, 0, R.string.audio_context_menu_play_from_cache);
				} else {
					contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
				}
				if (playing || paused) {
					contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
				}
				if (playing || paused || cache.progress > 0) {
					contextMenu.add(18, index, 0, R.string.audio_context_menu_reset_position);
				}
				if (cache.cached) {
					contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio115375_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes from the write-settings screen; the result code is ignored and
	 * canWriteSettings is checked again. If access now exists and a request is pending, the
	 * storage step follows; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the service this list and its current index, or 0 without a list. Previous and
	 * next go to the service only while it plays this list; otherwise they move the list's cursor
	 * and redraw rows without starting playback. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio115375");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.next(Playlist.PlaylistAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved preference through getShuffleMode, not the list
				// field, so it follows what was last stored.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						return;
				}
			}
		}
	}

	/**
	 * Item ids are row indexes, so -1 goes to the base class. Groups 1 to 3 go through
	 * write-settings access, then storage access, then startSetRingtone. Group 4 shares the row's
	 * text, 6 opens the info progress dialog, and 11 to 19 are the cache actions built by
	 * onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareTrackEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String listeningText = buildNowPlayingText(track);
							String shareText = listeningText.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes))
									: listeningText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						trackInfoItem = track;
						// Only the track is stored here; onPrepareDialog(3) reads trackInfoItem
						// and starts the fetch.
						showDialog(3);
					}
				}
				break;
			// Group 11 caches the track and plays it when the download ends. A PendingIntent for
			// AudioService PLAY carries the row, list id, manager prefix, title and a second
			// PendingIntent that loads the saved JSON list. Each PendingIntent gets its own code
			// from RequestCodes.next, since PendingIntents that differ only in extras are matched
			// as one.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("daldetra.chariya.offline.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio115375_PlaylistManager.getActionPrefix());
						// A null or empty title is left out of the intent.
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("daldetra.chariya.offline.extra.TITLE", title);
						}
						Intent createLoadIntent = Audio115375_PlaylistManager.createLoadIntent(this,
								"Audio115375_playlist.json");
						playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), createLoadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (service != null) {
							// With the service bound, the download starts directly; otherwise the
							// same request goes out as a DOWNLOAD intent with AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("daldetra.chariya.offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio115375");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 caches without playing, either directly on the bound service or through a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("daldetra.chariya.offline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(track.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Play and play-from-cache both take the playTrackAt path and log a Play event.
			case 14:
			case 15:
				playTrackAt(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio115375");
				break;
			case 16:
				// Pause and stop act only on the current row of the list the service is playing,
				// so choosing them on another row does nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// On the current row of the playing list, the service seeks to 0 and the stored
				// cache progress for the row's key is cleared. On any other row only the stored
				// progress is cleared, which needs the cache service. The rows are redrawn only if
				// something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						// Without the bound service, deletion is requested through a DELETE
						// intent.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("daldetra.chariya.offline.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCachedFile(track.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Inflates the control bar, wires the listeners, sets up the list and restores saved fields.
	 * The launching intent's track is read only on a fresh start. If the manager is not busy, an
	 * expandable list is loaded from the saved JSON; otherwise the list is built from the resource
	 * arrays right away. While the manager is busy, its broadcasts deliver the list instead.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio115375_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With an inflated id of NO_ID, the inflated layout keeps its own id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// With a fixed size, adapter changes do not make the RecyclerView measure itself again.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTitleRes == -1) {
			defaultTitleRes = AppUtils.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			// restoringTrackInfo also becomes true when a fetch was under way, which sets the
			// cache maximum age to 0 below.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// The launching track is played once, not again when the screen is recreated.
		if (intent != null && bundle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Audio115375_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio115375_track_types, R.array.Audio115375_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms, that is 24 hours, normally, and 0 while a
				// track-info dialog is shown or being fetched.
				loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.name = "Audio115375/playlist_3";
				Playlist.Builder builder = playlistBuilder.addTracks(this, R.array.Audio115375_track_files,
						R.array.Audio115375_track_titles, R.array.Audio115375_track_descriptions,
						R.array.Audio115375_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.originatingActivity = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start during a load, an expandable list still gets the refresh item; on
			// recreation the restored values stand. A running expansion resumes its animation
			// either way.
			if (bundle == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio115375_track_types, R.array.Audio115375_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio115375_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Theme colours apply until onToolbarSwatchReady supplies others.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are built once per id here, and onPrepareDialog runs before every show;
	 * removeDialog discards a built dialog so the next showDialog builds it again. Id 3 is the
	 * indeterminate progress dialog, whose cancel also cancels the fetch. Id 2 is the track-info
	 * dialog, whose view is kept in trackInfoView for updateTrackInfoViews.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 2) {
			if (id != 3) {
				return super.onCreateDialog(id);
			}
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						// cancel(true) also interrupts the worker thread, and the dialog is
						// removed so the next request builds a fresh one.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
	}

	/**
	 * The share and refresh items are kept or removed according to their flags. A refresh
	 * animation requested earlier starts here now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The goto_current_track item only shows a no_current_track toast, and the repeat and stop
	 * items report handled. The shuffle items return false after changing the mode, so the base
	 * class sees them too. Refresh saves the list position before expanding again. Share prefers
	 * the service's now-playing text and shareable URI when the service is prepared, then the
	 * list's current item, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio115375");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				String listeningText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					// A now-playing text equal to no_track is not shared.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (listeningText.length() > 0) {
							listeningText = listeningText + " ";
						}
						listeningText = listeningText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = listeningText.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes))
						: listeningText;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * The list position is stored on every pause, so restoreListPosition has it after any return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Refills the track-info dialog (2) from the trackInfo* fields while it is showing; called by
	 * onPrepareDialog(2) and by the track-info callbacks.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (heading, divider and text) shows only when its field is non-empty
				// and is set to GONE otherwise, so the blanked artist, album and year take no
				// space.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description is laid out;
						// the saved offset is applied only when a description exists.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
	}

	/**
	 * For id 3, the fetch depends on the kind of track. A live stream with a new URI gets
	 * NetworkInfoTask, while a stream whose URI equals lastBadUrl opens the dialog at once without
	 * stream info. An asset goes through AssetInfoTask, and any other track goes to
	 * UrlTrackInfoTask. Each task is stored in trackInfoTask so cancelling the dialog can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			updateTrackInfoViews();
		} else if (id == 3) {
			final AudioItem track = trackInfoItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					if (isNewUrl(track.uri)) {
						trackInfoItem = track;
						NetworkInfoTask.LoadCallback streamCallback = new NetworkInfoTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(track, shoutcastInfo);
							}

							@Override
							public void onError(String url, int errorCode) {
								// ShoutcastInfoCallback records a URL not worth asking again;
								// TrackInfoError removes the progress dialog and reports the failure.
								new Audio115375_ShoutcastInfoCallback(Audio115375.this, track).onError(url, errorCode);
								hideProgress();
								new Audio115375_TrackInfoError(Audio115375.this).run();
							}
						};
						NetworkInfoTask streamInfoTask = new NetworkInfoTask(streamCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{track.uri});
						return;
					}
					showTrackInfo(track, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = track;
				TrackInfoCallback fileCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						new Audio115375_TrackInfoCallback(Audio115375.this, track).onTrackInfo(info);
					}
				};
				if (track.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileCallback);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = track.uri;
						String folder = playlist.folder;
						// For example, folder "audio" and track "a.mp3" open "audio/a.mp3"; a null
						// or empty folder uses the name alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(track, ShoutcastInfo.empty());
								}
							});
						}
						return;
					}
				}
				UrlTrackInfoTask metadataInfoTask = new UrlTrackInfoTask(fileCallback);
				trackInfoTask = metadataInfoTask;
				metadataInfoTask.execute(new String[]{track.uri});
				return;
			}
			// With no item to fetch, dialog 3 is removed by a post, so the removal runs after this
			// preparation returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the current saved mode each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from ensureStoragePermission. A denial or an empty result only
	 * clears the pending request, which is cleared for every code, including codes passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, the manager's stored status decides: EXPANDED expands again, and
	 * SAVED loads the JSON file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio115375_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 is shown; otherwise the key
	 * is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START action unless a bind is done or pending, and binds the cache
	 * service. Each receiver is registered only when its field is null, since onStop nulls them
	 * after unregistering. updateUi runs at once with whatever service object is held, and runs
	 * again from the connection callback.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("daldetra.chariya.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("daldetra.chariya.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("daldetra.chariya.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("daldetra.chariya.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("daldetra.chariya.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("daldetra.chariya.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"daldetra.chariya.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("daldetra.chariya.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("daldetra.chariya.offline.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		updateUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistIsExpandable && !Audio115375_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			// Cancelling lets the row loop see isCancelled and stop, and AsyncTask then skips
			// onPostExecute.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting to connect is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The held views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatchPrimary of -1 means no swatch. Otherwise the control bar gets the primary colour,
	 * and the text colour becomes the control tint; a text colour of -1 makes applyThemeColors use
	 * the theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimary, int swatchActionBarTextColor) {
		if (swatchPrimary != -1) {
			toolbarColor = swatchPrimary;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchActionBarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"daldetra.chariya.offline.SetRingtoneService.RINGTONE_SET".equals(action) &&
				!"daldetra.chariya.offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED replace the list with the manager's
	 * current list, put the saved repeat and shuffle modes on it, reconcile it with the service
	 * and refresh rows and icons. LOADED also writes the list back and updates the UI, while
	 * EXPANDED ends the refresh animation. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the service keeps its own list when it
				// plays one that differs from the current field. A true updateService implies
				// audioService is non-null, so the call below needs no check.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio115375_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The loaded list, now carrying the saved modes, is written back through
					// savePlaylist.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
				return;
			}
			if ("daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio115375_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The animation stops even when the manager returned no list.
				stopRefreshAnimation();
				return;
			}
			// Only ERROR reaches the body, since SAVED makes the first test false. An
			// ERROR_EXPANDING status stops the refresh animation, and other statuses are ignored.
			if (!"daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "daldetra.chariya.offline.Audio115375.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("daldetra.chariya.offline.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					switch (PlaylistStatus.valueOf(statusStr)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED: the cache file, read in the background, is now the working map; sync again.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's list. STATE_CHANGED
	 * updates buttons, blink, progress and title for the new state, then redraws the rows.
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("daldetra.chariya.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("daldetra.chariya.offline.extra.STATE");
				intent.getIntExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateString)) {
					// Preparing shows the pause button and the new title at once and resets
					// progress; Playing reruns updateUi, which starts the updater.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Stopped blanks the title unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("daldetra.chariya.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("daldetra.chariya.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				return;
			}
			if ("daldetra.chariya.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("daldetra.chariya.offline.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and a title is shown, matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if ("daldetra.chariya.offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("daldetra.chariya.offline.broadcast.ERROR".equals(action)) {
				String reason = intent.getStringExtra("daldetra.chariya.offline.extra.ERROR_MESSAGE");
				if (reason != null) {
					setTrackTitle(reason);
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean needsUiUpdate = false;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean canDownload = CachePolicy.canDownloadNow();
				if (audioService != null) {
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.isItemLoaded(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									if (!(storageAvailable && isCachedFilePresent(fromUri))) {
										audioCacheService.setItemFlag(fromUri, false);
										needsUiUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(fromUri)) {
										audioCacheService.setItemFlag(fromUri, true);
									} else {
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									needsUiUpdate = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSameList || !isCurrent)) {
									audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									needsUiUpdate = true;
								}
							}
							if (isSameList && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its cache state.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audioCacheService.setItemStatus(fromUri, newState);
								needsUiUpdate = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (audioCacheService.isItemLoaded(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									if (storageAvailable && isCachedFilePresent(fromUri)) {
										continue;
									}
									audioCacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(fromUri)) {
										audioCacheService.setItemFlag(fromUri, true);
									} else {
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								needsUiUpdate = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return needsUiUpdate;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * An activity that shows a list of audio tracks and drives their playback through a bound
 * AudioService, with play, pause, previous and next buttons, a seek bar, and shuffle and repeat
 * indicators. When the track resources are expandable, the playlist is loaded, expanded and saved
 * by the Audio115373_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; otherwise it is built directly from resource arrays.
 * AudioServiceReceiver mirrors player state into the controls, and a second bound
 * AudioCacheService keeps per-track download state that CacheSyncTask reconciles with the files on
 * storage and the current playback. Services and receivers are bound and registered in onStart and
 * released in onStop, so the service fields can be null whenever a method runs. A per-track
 * context menu offers track info, sharing, caching, playback actions and setting a system sound
 * behind permission prompts.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio115373 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean _firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Toolbar swatch background, applied to the music controls row by onToolbarSwatchReady.
	 */
	private int _swatchColor;
	/**
	 * Last text given to setTitleText, even when no title view exists yet. Several handlers
	 * compare it with the no_track string so that they replace only the placeholder and not a real
	 * title or error message. It is kept across recreation under "StatusText".
	 */
	private String _statusText;
	/**
	 * Set when the audio service connects and cleared in onDestroy, so every use is guarded
	 * against null.
	 */
	private AudioService _audioService;
	private AudioServiceReceiver _audioReceiver;
	/**
	 * Holds the bindService result from onStart, is set again on connect, and is cleared on
	 * disconnect or in onStop; it keeps onStart from binding the cache service twice.
	 */
	private boolean _cacheConnected;
	private AudioCacheService _audioCacheService;
	private SetRingtoneReceiver _ringtoneReceiver;
	private PlaylistManagerReceiver _playlistReceiver;
	private AudioCacheServiceReceiver _cacheReceiver;
	private LocalBroadcastManager _broadcastManager;
	/**
	 * Most recently started sync. It is replaced on each cache connect and each cache LOADED
	 * broadcast, and it is cancelled in onStop.
	 */
	private CacheSyncTask _cacheTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog. updateTrackInfoViews and
	 * onSaveInstanceState read their child views through it.
	 */
	private View _trackInfoView;
	/**
	 * The fields from here to _trackInfoDescription hold the text of the info dialog. The lookup
	 * callbacks fill them, updateTrackInfoViews reads them, and they are saved and restored across
	 * recreation so the dialog can be rebuilt without a new lookup.
	 */
	int _trackInfoScrollY;
	String _trackInfoTitle;
	String _trackInfoAlbum;
	String _trackInfoArtist;
	String _trackInfoYear;
	String _trackInfoShoutcast;
	String _trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is up; onPrepareDialog reads it.
	 * It is cleared when the lookup ends or is cancelled, and it is saved as "GettingTrackInfo" so
	 * a recreated screen skips the normal playlist load.
	 */
	AudioItem _pendingItem;
	/**
	 * Running info lookup. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared by each completion path.
	 */
	BaseTrackInfoTask _trackInfoTask;
	/**
	 * URL that isNewUrl compares against to skip a network lookup for a live stream. It is saved
	 * under the key "LastBad7Html".
	 */
	volatile String _lastBadUrl;
	/**
	 * True when Playlist.isExpandable accepts the track resources; such a playlist goes through
	 * the manager service and is saved in onStop and refreshed in onRestart.
	 */
	private boolean _playlistExpandable;
	/**
	 * When true, the first track is played once both the playlist and the service are ready;
	 * refreshList and onServiceConnected consume it.
	 */
	private boolean _autoPlayPending;
	private boolean _retainingInstance;
	protected RecyclerView _recyclerView;
	protected LinearLayoutManager _layoutManager;
	/**
	 * Refresh menu item, null until the menu is built or when the refresh action is not wanted.
	 */
	private MenuItem _refreshItem;
	/**
	 * Set when the refresh animation is requested before the menu exists; onCreateOptionsMenu then
	 * starts it. It is saved across recreation.
	 */
	private boolean _startProgressWhenActionReady;
	/**
	 * Decides whether the refresh action stays in the menu; it is set for expandable playlists.
	 */
	private boolean _needRefreshAction;
	/**
	 * True from showing the info dialog until its OK button or cancel; onPrepareDialog refills the
	 * views only while it holds, and onCreate uses it to choose a zero max age for the playlist
	 * load.
	 */
	boolean _showingTrackInfo;
	/**
	 * Playlist shown in the list. It may be a different object from the service's playlist;
	 * isSameAs decides whether they count as the same.
	 */
	private Playlist _playlist;
	private AudioCacheOperations _infoRequest;
	private SeekBar _seekBar;
	private TextView _currentTimeView;
	private TextView _totalTimeView;
	private TextView _titleView;
	private ImageButton _playButton;
	private ImageButton _pauseButton;
	/**
	 * -1 means not yet read; onCreate fills it from AppUtils.getThemeColor, and the share fallback
	 * passes it to AppUtils.getAppName.
	 */
	int _swatchIndex = -1;

	// Permissions
	private int _permissionRequestCode = -1;
	/**
	 * Sound request code and track index, remembered across the permission dialogs, the system
	 * settings screen and the permission result callback; -1 in either means no request is in
	 * progress. Each flow resets both when it ends.
	 */
	private int _permissionItemIndex = -1;

	/**
	 * Reread from PodcastPreferences on each onStart.
	 */
	private PlayerMode _playerType = PlayerMode.STREAM;
	/**
	 * One Toast reused by showToast, so quick repeated toggles replace its text instead of
	 * queueing more toasts.
	 */
	private Toast _toast = null;
	/**
	 * Replaced in applyThemeColors when the toolbar theme resource resolves or a swatch colour is
	 * given.
	 */
	private int _primaryColor = -536870913;
	/**
	 * applyThemeColors first copies the primary colour here, then takes the theme's secondary
	 * colour when the toolbar theme resolves.
	 */
	private int _accentColor = -536870913;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean _serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
	 * time while a connection is pending or live.
	 */
	private boolean _bindPending = false;
	/**
	 * Feature switches for the context menu entries and the share action; all start on, and both
	 * the menu builders and the handlers check them.
	 */
	private boolean _ringtoneMenuEnabled = true;
	private boolean _notificationMenuEnabled = true;
	private boolean _alarmMenuEnabled = true;
	private boolean _shareMenuEnabled = true;
	private boolean _shareActionEnabled = true;
	/**
	 * Visibility that the next blink tick applies to the current time view.
	 */
	private boolean _blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it from lookup callbacks run on the thread
	 * that built the activity and can touch dialogs and views.
	 */
	private final Handler _uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int _lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * refreshList and onServiceConnected first has both a playlist and a service consumes it and
	 * resets it to -1, so the track starts at most once.
	 */
	private int _autoPlayTrack = -1;

	private ServiceConnection _audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, and the service comes from its reference; a
			// null result is tolerated by the guards that follow.
			_audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			_serviceBound = true;
			// Controls are refreshed before the playlist checks so they reflect the service's
			// current state right away.
			refreshPlaybackUi();
			if (_audioService != null && isPlayingCurrentPlaylist()
					&& _audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (_playlist != null && _audioService != null) {
				Playlist playing = _audioService.getPlaylist();
				if (playing != null && playing.size() != 0) {
					// When the service already plays an equivalent playlist, its object replaces
					// ours and the adapter is pointed at it, so the rows and the player share one
					// current index and state.
					if (_playlist.isSameAs(playing)) {
						_playlist = playing;
						_audioService.resumePosition = 0;
						_audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playing);
						}
					}
				} else {
					_audioService.setPlaylist(_playlist);
					_audioService.resumePosition = 0;
					_audioService.setAutoResume(false);
				}
				if (_autoPlayTrack >= 0) {
					// As in refreshList, the user's own playback is not interrupted.
					if (_audioService.isStopped() || _audioService.isPaused()
							&& !_playlist.isSameAs(_audioService.getPlaylist())) {
						playTrack(_autoPlayTrack);
					}
					_autoPlayTrack = -1;
					_autoPlayPending = false;
				} else if (_autoPlayPending) {
					playTrack(0);
					_autoPlayPending = false;
				}
			}
			// Icons are updated here because getShuffleMode and getRepeatMode can fall back to the
			// service's values.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; _bindPending stays set until onStop unbinds.
			_serviceBound = false;
		}
	};

	private ServiceConnection _cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			_audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			_cacheConnected = true;
			// The service's working cache file is selected before this screen's own cache file is
			// merged into it. Then a sync is started over the current playlist.
			_audioCacheService.switchCacheFile("audio_cache.dat");
			_audioCacheService.mergeCachedFile("Audio115373_cache.dat");
			_cacheTask = new CacheSyncTask();
			// The task reads every piece of state through _activity, so the field must be set
			// before execute.
			_cacheTask._activity = Audio115373.this;
			_cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			_cacheConnected = false;
			_infoRequest = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker _blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (_currentTimeView != null) {
				// Each tick shows the view when the flag was set and then flips the flag, so
				// successive ticks alternate between visible and invisible.
				_currentTimeView.setVisibility(_blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				_blinkVisible = !_blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (_audioService != null) {
				SeekBar seekBar = _seekBar;
				if (seekBar != null) {
					// getPosition returns -1 when no position is known; the bar then gets -1,
					// which the SeekBar clamps to its minimum, and the label shows "0:00".
					int seekPos = _audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					// The runnable reposts itself every 1000 ms only while the service is playing,
					// so it stops on pause or stop; refreshPlaybackUi schedules it again.
					if (_audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from the title plus whichever of artist, album and year exist, in
	 * parentheses. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
	 * 1999)", and a shareable URI is then appended after a space. With no title, the URI alone is
	 * used. The result always passes through the listening_to format, even when it is empty.
	 */
	private String buildListeningText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M there is no runtime grant for writing system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private SharedPreferences getPrefs() {
		// Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
		// getPreferences file that holds the list scroll position and player state.
		return getSharedPreferences("daldetra.chariya.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved value normally wins: getSavedRepeatMode returns OFF when the key is missing,
		// so the playlist and service fallbacks apply only when no preferences object is returned.
		// For example, with nothing saved the result is OFF even if _playlist has ALL_TRACKS.
		Playlist.RepeatMode result = getSavedRepeatMode();
		if (result == null) {
			if (_playlist != null) {
				result = _playlist.repeatMode;
			} else {
				if (_audioService != null) {
					result = _audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: the saved value, otherwise SEQUENTIAL when the key is
		// missing, and the playlist or service values only when preferences are unavailable.
		Playlist.ShuffleMode result = getSavedShuffleMode();
		if (result == null) {
			if (_playlist != null) {
				result = _playlist.shuffleMode;
			} else {
				if (_audioService != null) {
					result = _audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name
			// of the enum.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	private void restoreListScroll() {
		// Reads the first fully visible row stored by saveListState; 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (_layoutManager != null) {
				_layoutManager.scrollToPosition(index);
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		// The view is looked up once and cached; onStop clears the title and seek bar caches but
		// not this one.
		if (_currentTimeView == null) {
			_currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (_currentTimeView != null) {
			_currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (_totalTimeView == null) {
			_totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (_totalTimeView != null) {
			_totalTimeView.setText(timeText);
		}
	}

	private String getSoundTypeName(int type) {
		String result = "";
		int id = 0;

		// Only the three RingtoneManager types have names; any other value throws, and the callers
		// pass only these three.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		result = getString(id);
		return result;
	}

	private boolean hasPhoneHardware() {
		boolean result = true; // If we can't get the TelephonyManager, assume
								// we have a phone
		TelephonyManager telMan = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telMan != null) {
			result = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private boolean isPlayingCurrentPlaylist() {
		// False when either the service or the playlist is missing.
		boolean result = _audioService != null
				&& _playlist != null
				&& _playlist.isSameAs(_audioService.getPlaylist());
		return result;
	}

	private static boolean isExternalStorageMounted() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		if (state != null) {
			// Only MEDIA_MOUNTED counts; a read-only mount gives false.
			result = Environment.MEDIA_MOUNTED.equals(state);
		}
		return result;
	}

	private void refreshPlaybackUi() {
		// The bar is looked up again on every call because onStop sets _seekBar to null.
		_seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (_seekBar != null) {
			// There are two outcomes: live controls when the service is playing this screen's
			// playlist, otherwise reset controls showing the no_track text.
			if (_audioService != null && isPlayingCurrentPlaylist()) {
				_seekBar.setEnabled(true);
				if (_audioService.isPrepared()) {
					_seekBar.setMax(_audioService.getDuration());
					// The title is replaced only when there is no title view yet, no status, or
					// the status is still the no_track placeholder, so an error or now-playing
					// text set by a broadcast stays.
					if (_titleView == null || _statusText == null
							|| _statusText.equals(getString(R.string.no_track))) {
						setTitleText(_audioService.getNowPlayingText());
					}
					int seekPos = _audioService.getPosition();
					String time = null;
					if (seekPos != -1) {
						_seekBar.setProgress(seekPos);
						time = TimeFormat.format(seekPos);
					} else {
						_seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					seekPos = _audioService.getDuration();
					// A duration of -1 means unknown and shows as "0:00".
					time = seekPos != -1 ? TimeFormat.format(seekPos) : "0:00";
					setTotalTimeText(time);
					if (_audioService.isPlaying()) {
						// The first progress update is scheduled one second ahead; progressUpdater
						// then keeps rescheduling itself while playing.
						_seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					_seekBar.setProgress(0);
				}

				_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek. setProgress calls from progressUpdater and the
						// broadcasts report fromUser false, so they do not feed back into seekTo.
						// The time label follows the drag even when the service plays another
						// playlist.
						if (fromUser) {
							if (_audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									_audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(_audioService.isPlaying());
			} else {
				_seekBar.setEnabled(false);
				_seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn so that no row keeps a playing marker after playback moves
				// elsewhere.
				RecyclerView.Adapter adapterTmp = _recyclerView.getAdapter();
				if (adapterTmp != null) {
					adapterTmp.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (_seekBar == null) {
			_seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (_seekBar != null) {
			_seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (_blinker != null) {
			_blinker.start();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The mode goes to the service, the screen's playlist, the icon and the preferences; commit
	 * writes synchronously. A toast appears only for a non-empty message, so the menu path passes
	 * null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (_audioService != null) {
			_audioService.setRepeatMode(mode);
		}
		if (_playlist != null) {
			_playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (_playlist != null) {
			_playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the shown list, and the adapter is told at once.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				_playlist.shuffle();
				// The rows show the new order at once, so a tapped row plays the track it names.
				RecyclerView.Adapter adapterTmp = _recyclerView.getAdapter();
				if (adapterTmp != null) {
					adapterTmp.notifyDataSetChanged();
				}
			}
		}
		Playlist playing = _audioService != null ? _audioService.getPlaylist()
				: null;
		if (playing != null) {
			playing.shuffleMode = mode;
			// The service's playlist is shuffled only when its order differs from ours. When the
			// service holds the same object that was adopted on connect, it was already shuffled
			// above and is not shuffled twice; with no screen playlist it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (_playlist != null ? !playing.hasSameOrder(_playlist) : true)) {
				playing.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and only tints it with the primary colour;
			// SEQUENTIAL and any other value restore the shuffle drawable tinted with the accent
			// colour.
			switch (mode) {
			case SEQUENTIAL: {
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(_accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}

			case SHUFFLE: {
				shuffleIndicator.setColorFilter(_primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(_accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// OFF and unknown values show the plain repeat icon in the accent colour; ONE_TRACK
			// shows the repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
			switch (mode) {
			case OFF: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(_accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}

			case ONE_TRACK: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(_primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS: {
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeAttrs.getColor(
						this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(_primaryColor,
							PorterDuff.Mode.SRC_IN);
				break;
			}

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(_accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * True when url is non-null and differs from _lastBadUrl, or when no bad URL is recorded; a
	 * null url gives false.
	 */
	private boolean isNewUrl(String url) {
		boolean result = false;
		if (url != null) {
			if (_lastBadUrl == null) {
				result = true;
			} else {
				if (!url.equals(_lastBadUrl)) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service, a non-empty name, and an existing file at the path
		// the service maps it to. CacheSyncTask passes track URIs as the name.
		return _audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(_audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_ID_REVIEW is the return from the system write-settings screen. The result code
		// is ignored and the permission is checked directly; when granted, the sound flow resumes
		// at the storage step with the remembered request and index, and when refused it ends.
		switch (requestCode) {
		case REQUEST_ID_REVIEW: {
			if (canWriteSettings()) {
				if (_permissionRequestCode != -1 && _permissionItemIndex != -1) {
					requestStorageAndSetSound(_permissionRequestCode,
							_permissionItemIndex);
				}
			} else {
				_permissionRequestCode = -1;
				_permissionItemIndex = -1;
			}
			break;
		}

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only while playing this screen's
		// playlist, play otherwise.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (_playButton == null) {
			_playButton = (ImageButton) findViewById(R.id.play);
		}
		if (_playButton != null) {
			_playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (_pauseButton == null) {
			_pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (_pauseButton != null) {
			_pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void expandPlaylist() {
		// Build the intent for loading (expanding) the full playlist
		Intent intent = new Intent(Expand, null,
				getApplicationContext(), Audio115373_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = AudioPlaylist;
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.originatingActivity = getClass().getName();
		Audio115373_PlaylistManager
				.setCurrentPlaylist(builder.build());
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio115373_track_files);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio115373_track_titles);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio115373_track_descriptions);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio115373_track_types);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", PlaylistJson);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist, with the maximum age the caller gives: one
	 * day from onCreate and onRestart, or 0 from onCreate while track info is pending. The answer
	 * arrives as PlaylistLoaded or LoadFailed.
	 */
	private void loadPlaylist(long expiration) {
		Intent intent = new Intent(Load, null,
				this, Audio115373_PlaylistManager.class);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", PlaylistJson);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(Save, null,
				this, Audio115373_PlaylistManager.class);
		intent.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME", PlaylistJson);
		// The playlist to save is handed over through the manager's static slot before the service
		// is started.
		Audio115373_PlaylistManager.setCurrentPlaylist(_playlist);
		startService(intent);
	}

	private void startRefreshAnimation() {
		boolean pending;
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// animation.
		if (_refreshItem != null) {
			MenuItemCompat.expandActionView(_refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		_startProgressWhenActionReady = pending;
	}

	private void stopRefreshAnimation() {
		if (_refreshItem != null) {
			MenuItemCompat.collapseActionView(_refreshItem);
		}
		_startProgressWhenActionReady = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so that its callback does not open dialogs for this
		// destroyed screen.
		if (_trackInfoTask != null) {
			_trackInfoTask.cancel(true);
			_trackInfoTask = null;
		}
		_pendingItem = null;
		_audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon; when sharing is off it is
		// removed.
		if (_shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needed, and a start deferred by startRefreshAnimation
		// is carried out now that the item exists.
		if (_needRefreshAction) {
			_refreshItem = menu.findItem(R.id.refresh);
			if (_startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			_refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Shuffle items, and repeat items when there is no playlist, leave result false, so the
		// base class also receives them. goto_current_track always shows the no-current-track
		// toast.
		switch (item.getItemId()) {
		case R.id.stop:
			if (_audioService != null) {
				startService(new Intent(_audioService.getStopAction(), null, this,
						_audioService.getClass()));
			}
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (_playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (_playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (_playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.share: {
			String text = "";
			// The text comes first from what the service has prepared, then from the selected
			// playlist item, and finally falls back to the app name, so some text is shared in
			// every case.
			if (_audioService != null && _audioService.isPrepared()) {
				// We're playing Shoutcast or a playlist item
				String title = _audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem shoutcast = _audioService.getCurrentItem();
				if (shoutcast != null && shoutcast.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += shoutcast.uri;
				}
			} else if (_playlist != null && _playlist.getCurrentIndex() != -1) {
				// We're selecting from the playlist
				AudioItem currentItem = _playlist.getCurrentItem();
				text = buildListeningText(currentItem);
			}
			if (text.length() == 0) {
				text = getString(
						R.string.listening_to,
						AppUtils.getAppName(this, _swatchIndex));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			result = true;
			break;
		}

		case R.id.refresh:
			// The scroll position is saved before expansion replaces the list, so refreshList can
			// restore it.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(TYPE, "Refresh", "Audio115373");
			result = true;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void saveListState() {
		if (_layoutManager != null) {
			// -1 means no row is fully visible, which is stored as 0. The player state and current
			// index are saved too when a playlist exists.
			int index = _layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (_playlist != null) {
						edit.putString("playerState", _playlist.playerState.name());
						edit.putInt("currentTrack", _playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved each time the screen leaves the foreground.
		saveListState();
		_retainingInstance = false;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playAfterChange = false;
			final String actionFailed = LoadFailed;
			final String actionError = Error;
			String action,
			statusName;
			action = intent.getAction();
			if (PlaylistLoaded.equals(action)) {
				// Computed before _playlist is replaced: playback follows the new list only when
				// the service has no playlist or was playing the old one.
				playAfterChange = _audioService != null
						&& (_audioService.getPlaylist() == null || _audioService
								.getPlaylist().isSameAs(_playlist));
				// The modes are read before the swap so the new playlist keeps the saved shuffle
				// and repeat choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio115373_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					_playlist = newPlaylist;
					_playlist.repeatMode = repeatMode;
					_playlist.shuffleMode = shuffleMode;
					// Once the service is matched and the list refreshed, the loaded playlist is
					// saved again through the manager.
					attachToService(_playlist);
					refreshList();
					updateModeIcons();
					savePlaylist();
					if (playAfterChange) {
						_audioService.setPlaylist(_playlist);
						_audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (_audioService != null && isPlayingCurrentPlaylist() &&
						_audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if (actionFailed.equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			} else if (Expanded.equals(action)) {
				playAfterChange = _audioService != null &&
							(_audioService.getPlaylist() == null ||
							 _audioService.getPlaylist().isSameAs(_playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same handling as a load, without saving here; the expand request already asked
				// the manager to save.
				Playlist newPlaylist = Audio115373_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					_playlist = newPlaylist;
					_playlist.repeatMode = repeatMode;
					_playlist.shuffleMode = shuffleMode;
					attachToService(_playlist);
					refreshList();
					updateModeIcons();
					if (playAfterChange) {
						_audioService.setPlaylist(_playlist);
						_audioService.resumePosition = 0;
					}
				}
				// The animation stops whether or not a playlist arrived.
				stopRefreshAnimation();
			} else if (Saved.equals(action)) {
				;
			} else if (actionError.equals(action)) {
				statusName = intent
						.getStringExtra("daldetra.chariya.offline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
					// effect, which is to stop the refresh animation.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED: the cache file, read in the background, is now the working map; sync again.
			_cacheTask = new CacheSyncTask();
			_cacheTask._activity = Audio115373.this;
			_cacheTask.execute();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RingtoneSet.equals(action)) {
			} else if (RingtoneError.equals(action)) {
			}
		}
	}

	private void setTitleText(String text) {
		// The status is recorded before the view lookup, so later checks see it even when the view
		// is missing.
		_statusText = text;
		if (_titleView == null) {
			_titleView = (TextView) findViewById(R.id.track_title);
		}
		if (_titleView != null) {
			_titleView.setText(text);
		}
	}

	/**
	 * Runs the reconciliation off the main thread and reports through its Boolean result whether
	 * any cache entry changed; onPostExecute then redraws the list. The task reaches all activity
	 * state through _activity.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio115373 _activity;

		@Override
		protected Object doInBackground(Object... params) {
			Playlist playlist = _activity._playlist;
			boolean playlistChanged = false;
			if (playlist != null && _activity._audioCacheService != null) {
				// downloadEnabled gates whether cached files count as present; queueEnabled gates
				// starting queued downloads.
				boolean downloadEnabled = CachePolicy.isStorageAvailable();
				boolean queueEnabled = CachePolicy.canDownloadNow();
				if (_activity._audioService != null) {
					boolean playingPlaylist = _activity._playlist
							.isSameAs(_activity._audioService.getPlaylist());
					// When the service plays another list, the empty item matches no row, so no
					// row is treated as playing.
					AudioItem currentItem = playingPlaylist ? _activity._audioService
							.getCurrentItem() : AudioItem.empty();
					int count = _activity._playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = _activity._playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean playingItem = item.isSameAs(currentItem);
							// Only entries the cache service already knows are reconciled; other
							// tracks are skipped.
							if (_activity._audioCacheService.isItemLoaded(fromUri)) {
								CacheItem citem = _activity._audioCacheService.getCacheItem(fromUri);
								// A cached flag is dropped when storage is unavailable or the file
								// is gone. A DOWNLOADED entry without the flag gains it if the
								// file exists, otherwise it is reset to NONE. For example, a
								// deleted file for a cached track clears its flag, and a
								// downloaded track with its file present gains it.
								if (citem.cached) {
									if (!(downloadEnabled && _activity
											.isCachedFileAvailable(fromUri))) {
										_activity._audioCacheService.setItemFlag(fromUri,
												false);
										playlistChanged = true;
									}
								} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadEnabled
											&& _activity.isCachedFileAvailable(fromUri)) {
										_activity._audioCacheService.setItemFlag(fromUri,
												true);
									} else {
										_activity._audioCacheService.setItemStatus(fromUri,
												CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								// The state is taken from citem as fetched above, before the
								// changes just made.
								CacheItem.CacheState cacheState = citem.state;
								// A queued track starts downloading only when downloads are
								// allowed now and the track is downloadable and not a live stream.
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										_activity._audioCacheService
												.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !playingItem)) {
									// Reset cache states that no longer apply
									_activity._audioCacheService.setItemStatus(fromUri,
											CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
							// The current track takes the player's live state: STREAMING or
							// PLAYING while playing, PAUSED when paused, and no change when the
							// player is neither.
							if (playingPlaylist && playingItem) {
								CacheItem.CacheState newState;
								if (_activity._audioService.isPlaying()) {
									if (_activity._audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!_activity._audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								_activity._audioCacheService.setItemStatus(fromUri, newState);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a player only the cached and downloaded reconciliation runs; no
					// playing states are set.
					int count = _activity._playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = _activity._playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (_activity._audioCacheService.isItemLoaded(fromUri)) {
								CacheItem citem = _activity._audioCacheService
										.getCacheItem(fromUri);
								if (citem.cached) {
									if (downloadEnabled
											&& _activity.isCachedFileAvailable(fromUri)) {
										continue;
									}
									_activity._audioCacheService.setItemFlag(fromUri,
											false);
								} else {
									if (citem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (downloadEnabled
											&& _activity.isCachedFileAvailable(fromUri)) {
										_activity._audioCacheService.setItemFlag(fromUri,
												true);
									} else {
										_activity._audioCacheService.setItemStatus(fromUri,
												CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			}
			return playlistChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path, so unboxing is safe; the list is
			// redrawn only when something changed and the task was not cancelled.
			boolean changed = (Boolean) result;
			RecyclerView.Adapter adapter = null;
			if (!isCancelled() && changed && _activity._recyclerView != null) {
				adapter = _activity._recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored entirely while the service plays a different playlist, so
			// another screen's playback does not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			final String actionTrackChanged = TrackChanged;
			final String actionStateChanged = StateChanged;
			final String actionPositionChanged = PositionChanged;
			final String actionTextChanged = NowPlayingTextChanged;
			final String actionError = AudioError;
			String stateName, text;
			if (actionStateChanged.equals(action)) {
				stateName = intent
						.getStringExtra("daldetra.chariya.offline.extra.STATE");
				intent.getIntExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				// While preparing, the title shows the service's now-playing text, the pause
				// button appears, and the time resets to "0:00".
				case Preparing: {
					if (_audioService != null) {
						setTitleText(_audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (_seekBar != null) {
						_seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}

				case Stopped: {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// When stopped, the title is cleared unless it already shows the no_track
					// placeholder.
					if (_statusText != null
							&& !_statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				}

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused: {
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}

				default:
					break;
				}
				// Every state change redraws the rows so their playing markers follow the player.
				RecyclerView.Adapter adapterTmp = _recyclerView.getAdapter();
				if (adapterTmp != null) {
					adapterTmp.notifyDataSetChanged();
				}
			} else if (actionPositionChanged.equals(action)) {
				if (_seekBar != null) {
					int pos = intent
							.getIntExtra("daldetra.chariya.offline.extra.SEEK_POSITION", 0);
					_seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
			} else if (actionTextChanged.equals(action)) {
				text = intent
						.getStringExtra("daldetra.chariya.offline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Text arriving while the player is
				// stopped is replaced by an empty title, unless the title already shows the
				// placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (_audioService != null
						&& _audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (_statusText != null
							&& !_statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if (actionTrackChanged.equals(action)) {
				;
			} else if (actionError.equals(action)) {
				String msg = intent
						.getStringExtra("daldetra.chariya.offline.extra.ERROR_MESSAGE");
				if (msg != null) {
					// An error message replaces the title; a null message leaves the title as it
					// is.
					setTitleText(msg);
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (_toast == null) {
				_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (_toast != null) {
				_toast.setText(message);
				_toast.show();
			}
		}
	}

	private void playTrack(int index) {
		// The playlist's current index is moved even when nothing is played, so the selection
		// follows the request.
		if (_playlist != null) {
			_playlist.setCurrentIndex(index);
		}
		// The track is taken from the adapter, so an index the adapter cannot resolve plays
		// nothing.
		PlaylistAdapter adapterTmp = (PlaylistAdapter) _recyclerView.getAdapter();
		AudioItem item = adapterTmp != null ? adapterTmp
				.getItem(index) : null;
		if (item != null) {
			if (_audioService != null) {
				_audioService.setPlaylist(_playlist);
				_audioService.resumePosition = 0;
				_audioService.setAutoResume(false);
				Intent intent = new Intent(_audioService.getPlayAction(),
						null, this, _audioService.getClass());
				intent.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", index);
				startService(intent);
				// The cached title view is dropped so the next setTitleText looks it up again.
				_titleView = null;
				// When the service is not bound, the same play intent is used to bind, and
				// onServiceConnected refreshes the controls; otherwise they are refreshed now.
				if (!_serviceBound) {
					_bindPending = true;
					bindService(intent, _audioConnection,
							android.content.Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * The track index becomes each menu item's id, while the
	 * menu group selects the action. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu,
			int index) {
		// Each entry's item id is the track index and its group selects the action in
		// onContextItemSelected.
		if (_playlist != null) {
			if (_playlist.isValidIndex(index)) {
				AudioItem item = _playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(
							GROUP_ID_TRACK_INFO,
							index,
							Menu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices with a phone radio.
				if (_ringtoneMenuEnabled && hasPhoneHardware()) {
					menu.add(GROUP_ID_RINGTONE, index, Menu.NONE,
							R.string.audio_context_menu_ringtone);
				}
				if (_notificationMenuEnabled) {
					menu.add(GROUP_ID_NOTIFICATION, index, Menu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (_alarmMenuEnabled) {
					menu.add(GROUP_ID_ALARM, index, Menu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (_shareMenuEnabled) {
					menu.add(
						GROUP_ID_SHARE,
						index,
						Menu.NONE,
						R.string.audio_context_menu_share);
				}
				// The cache actions of a track that can be cached, each offered when it applies
				// to the track's cache state.
				if (item != null && item.isDownloadable()) {
					// The actions follow the cache state. For example, a DOWNLOADING track that is
					// not cached gets stop caching, play and, if its progress is above 0, reset
					// position. A cached track that is idle gets play from cache and delete cached
					// file.
					CacheItem cache = _audioCacheService != null
							? _audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
					boolean playing = cache.state == CacheItem.CacheState.PLAYING
							|| cache.state == CacheItem.CacheState.STREAMING;
					boolean paused = cache.state == CacheItem.CacheState.PAUSED;
					if (cache.state == CacheItem.CacheState.QUEUED
							|| cache.state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(GROUP_ID_DELETE, index, Menu.NONE,
								R.string.audio_context_menu_stop_caching);
					} else if (!cache.cached) {
						menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, index, Menu.NONE,
								R.string.audio_context_menu_play_once_cached);
						menu.add(GROUP_ID_DOWNLOAD, index, Menu.NONE,
								R.string.audio_context_menu_start_caching);
					}
					if (playing) {
						menu.add(GROUP_ID_PAUSE, index, Menu.NONE,
								R.string.audio_context_menu_pause);
					} else if (cache.cached) {
						menu.add(GROUP_ID_PLAY, index, Menu.NONE,
								R.string.audio_context_menu_play_from_cache);
					} else {
						menu.add(GROUP_ID_PLAY_TRACK, index, Menu.NONE,
								R.string.audio_context_menu_play);
					}
					if (playing || paused) {
						menu.add(GROUP_ID_STOP, index, Menu.NONE,
								R.string.audio_context_menu_stop);
					}
					if (playing || paused || cache.progress > 0) {
						menu.add(GROUP_ID_RESTART, index, Menu.NONE,
								R.string.audio_context_menu_reset_position);
					}
					if (cache.cached) {
						menu.add(GROUP_ID_REMOVE, index, Menu.NONE,
								R.string.audio_context_menu_delete_cached_file);
					}
				}
			}
		}
	}

	private void stopBlinking() {
		TextView view = _currentTimeView;
		Blinker blinker = _blinker;
		// Both the blinker and the view must exist; the view is made visible so a blink does not
		// leave the time hidden.
		if (blinker != null && view != null) {
			blinker.stop();
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// An id of -1 carries no track index, so the item goes to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		int groupId = item.getGroupId();
		switch (groupId) {
		case GROUP_ID_TRACK_INFO:
			if (_playlist != null) {
				AudioItem listenItem = _playlist.getItem(itemId);
				if (listenItem != null) {
					_pendingItem = listenItem;
					// showDialog leads to onPrepareDialog, which starts the lookup for
					// _pendingItem.
					showDialog(DIALOG_TRACK_INFO_PROGRESSBAR);
				}
			}
			break;

		case GROUP_ID_RINGTONE:
			if (_ringtoneMenuEnabled) {
				// Without the write-settings grant the user is first sent to the system screen;
				// afterwards the storage permission is checked, and then the sound is set.
				if (canWriteSettings()) {
					requestStorageAndSetSound(REQUEST_ID_RINGTONE, itemId);
				} else {
					requestWriteSettingsAndSetSound(REQUEST_ID_RINGTONE, itemId);
				}
			}
			break;

		case GROUP_ID_NOTIFICATION:
			if (_notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(REQUEST_ID_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsAndSetSound(REQUEST_ID_NOTIFICATION, itemId);
				}
			}
			break;

		case GROUP_ID_ALARM:
			if (_alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(REQUEST_ID_ALARM, itemId);
				} else {
					requestWriteSettingsAndSetSound(REQUEST_ID_ALARM, itemId);
				}
			}
			break;

		case GROUP_ID_SHARE: {
			if (_shareMenuEnabled) {
				if (_playlist != null) {
					AudioItem shareItem = _playlist.getItem(itemId);
					if (shareItem != null) {
						String text = buildListeningText(shareItem);
						if (text.length() == 0) {
							text = getString(
									R.string.listening_to,
									AppUtils.getAppName(this, _swatchIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		}

		case GROUP_ID_DOWNLOAD_AND_PLAY: {
			if (_playlist != null) {
				AudioItem item2 = _playlist.getItem(itemId);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
					// The play PendingIntent and the playlist-load PendingIntent each get a fresh
					// code from RequestCodes.next(). With flags 0, a PendingIntent matching an
					// existing one in action, data, component and request code reuses that one,
					// extras included.
					int requestCode = RequestCodes.next();
					Playlist playlist = _playlist;
					String title = item2.title;
					Intent playIntent = new Intent("daldetra.chariya.offline.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_ID",
								playlist.id);
					}
					playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio115373_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("daldetra.chariya.offline.extra.TITLE", title);
					}
					Intent loadIntent = Audio115373_PlaylistManager.loadIntent(this,
							PlaylistJson);
					playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					// With the cache service bound, it is asked to download and then fire the play
					// PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true asks the cache
					// service to do the same once it starts.
					if (service != null) {
						if (_audioCacheService != null) {
							_audioCacheService.download(item2.uri, false, true, service);
						} else {
							intent = new Intent(
									AudioCacheDownload,
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("daldetra.chariya.offline.extra.FROM_URI",
									item2.uri);
							intent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY", true);
							intent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY_INTENT",
									service);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent(TYPE, "Play", "Audio115373");
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		case GROUP_ID_DOWNLOAD: {
			if (_playlist != null) {
				AudioItem item2 = _playlist.getItem(itemId);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
					if (_audioCacheService != null) {
						_audioCacheService.downloadFile(item2.uri);
					} else {
						intent = new Intent(
								AudioCacheDownload,
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("daldetra.chariya.offline.extra.FROM_URI",
								item2.uri);
						intent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		}

		case GROUP_ID_DELETE: {
			if (_playlist != null) {
				// Cancelling a download needs the bound cache service; without it the entry does
				// nothing.
				if (_audioCacheService != null) {
					AudioItem item2 = _playlist.getItem(itemId);
					if (item2 != null) {
						_audioCacheService.cancelDownload(item2.uri);
					}
				}
			}
			break;
		}

		case GROUP_ID_PLAY_TRACK:
		case GROUP_ID_PLAY: {
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(TYPE, "Play", "Audio115373");
			break;
		}

		case GROUP_ID_PAUSE: {
			// Pause and stop act only on the current track of this screen's playlist while the
			// service plays it.
			if (_audioService != null
					&& _playlist != null
					&& _playlist.isSameAs(_audioService.getPlaylist())
					&& _playlist.isCurrentIndex(itemId)) {
				_audioService.resumePosition = 0;
				_audioService.setAutoResume(false);
				intent = new Intent(_audioService.getPauseAction(), null,
						this, _audioService.getClass());
				startService(intent);
			}
			break;
		}

		case GROUP_ID_STOP: {
			if (_audioService != null
					&& _playlist != null
					&& _playlist.isSameAs(_audioService.getPlaylist())
					&& _playlist.isCurrentIndex(itemId)) {
				_audioService.resumePosition = 0;
				_audioService.setAutoResume(false);
				intent = new Intent(_audioService.getStopAction(), null,
						this, _audioService.getClass());
				startService(intent);
			}
			break;
		}

		case GROUP_ID_RESTART: {
			if (_audioService != null
					&& _playlist != null) {
				boolean handled = false;
				// For the current track, playback seeks to 0 and the stored progress is cleared.
				// For any other track only the stored progress is cleared, which needs the cache
				// service. The rows are redrawn only when something was done.
				if (_playlist.isSameAs(_audioService.getPlaylist())
						&& _playlist.isCurrentIndex(itemId)) {
					_audioService.resumePosition = 0;
					_audioService.setAutoResume(false);
					_audioService.seekTo(0);
					if (_audioCacheService != null) {
						_audioCacheService.setItemProgress(_playlist.getItemKey(itemId), 0);
					}
					handled = true;
				} else if (_audioCacheService != null) {
					_audioCacheService.setItemProgress(_playlist.getItemKey(itemId), 0);
					handled = true;
				}
				if (handled) {
					RecyclerView.Adapter adapterTmp = _recyclerView.getAdapter();
					if (adapterTmp != null) {
						adapterTmp.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		case GROUP_ID_REMOVE: {
			if (_playlist != null) {
				AudioItem item2 = _playlist.getItem(itemId);
				if (item2 != null) {
					if (_audioCacheService != null) {
						_audioCacheService.deleteCachedFile(item2.uri);
					} else {
						intent = new Intent(
								AudioCacheDelete,
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("daldetra.chariya.offline.extra.FROM_URI",
								item2.uri);
						startService(intent);
					}
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		} // switch (groupId)
		// Every handled group reports true, even when its guards let nothing happen.
		return true;
	}// onContextItemSelected()

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (_audioService != null) {
					// Play hands this playlist to the service and starts its current index, or
					// index 0 when there is no playlist.
					_audioService.setPlaylist(_playlist);
					_audioService.resumePosition = 0;
					Intent intent = new Intent(_audioService.getPlayAction(), null, this,
							_audioService.getClass());
					intent.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX",
							_playlist != null ? _playlist.getCurrentIndex() : 0);
					intent.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(TYPE, "Play", "Audio115373");
				}
			} else if (id == R.id.pause) {
				if (_audioService != null) {
					startService(new Intent(_audioService.getPauseAction(), null, this,
							_audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (_audioService != null) {
					startService(new Intent(_audioService.getStopAction(), null,
							this, _audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service while it plays this playlist; otherwise
				// only the selection in the shown list moves.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(_audioService.getPreviousAction(), null, this,
							_audioService.getClass()));
				} else if (_playlist != null) {
					_playlist.previous();
					RecyclerView.Adapter adapterTmp = _recyclerView.getAdapter();
					if (adapterTmp != null) {
						adapterTmp.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(_audioService.getNextAction(), null, this,
							_audioService.getClass()));
				} else if (_playlist != null) {
					_playlist.next(Playlist.PlaylistAdvance.MANUAL);
					RecyclerView.Adapter adapterTmp = _recyclerView.getAdapter();
					if (adapterTmp != null) {
						adapterTmp.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, and the repeat button cycles
				// OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	private void requestStorageAndSetSound(int requestCode, int itemTag) {
		// The request is recorded first, because the dialog listeners and
		// onRequestPermissionsResult continue from these fields.
		_permissionRequestCode = requestCode;
		_permissionItemIndex = itemTag;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog precedes the system prompt, and cancelling
			// it clears the request. With the permission missing, the method returns here and
			// onRequestPermissionsResult continues.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio115373.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											_permissionRequestCode);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									_permissionRequestCode = -1;
									_permissionItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								_permissionRequestCode = -1;
								_permissionItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
			return;
		}
		// With storage permission already granted, the sound is set at once and the request is
		// cleared.
		switch (requestCode) {
		case REQUEST_ID_RINGTONE:
			setAsSystemSound(itemTag, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_ID_NOTIFICATION: {
			setAsSystemSound(itemTag, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}

		case REQUEST_ID_ALARM: {
			setAsSystemSound(itemTag, RingtoneManager.TYPE_ALARM);
			break;
		}
		}
		_permissionRequestCode = -1;
		_permissionItemIndex = -1;
	}

	private void requestWriteSettingsAndSetSound(int requestCode, int itemTag) {
		_permissionRequestCode = requestCode;
		_permissionItemIndex = itemTag;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system write-settings page for this package;
							// onActivityResult receives REQUEST_ID_REVIEW on return.
							intent.setData(Uri.parse("package:daldetra.chariya.offline"));
							startActivityForResult(intent, REQUEST_ID_REVIEW);
							break;
						}
						case Dialog.BUTTON_NEGATIVE:
						default:
							_permissionRequestCode = -1;
							_permissionItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						_permissionRequestCode = -1;
						_permissionItemIndex = -1;
					}
				});
	}

	private void setAsSystemSound(final int itemTag, final int type) {
		// Checks in this order: external storage, playlist, valid index, not a live stream, and
		// phone hardware for a ringtone. Only then is SetRingtoneService given the item, the
		// playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (_playlist != null) {
				AudioItem item = null;
				if (_playlist.isValidIndex(itemTag)) {
					item = _playlist.getItem(itemTag);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("daldetra.chariya.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("daldetra.chariya.offline.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
						intent.putExtra("daldetra.chariya.offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are prepared again each time they are shown, so preparing the progress
		// dialog is what starts a lookup.
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO_PROGRESSBAR: {
			final AudioItem item = _pendingItem;
			if (item != null) {
				// A live stream's details are fetched from its URL unless that URL equals
				// _lastBadUrl. In that case empty Shoutcast info is shown straight away.
				if (item.type.isLiveStream()) {
					// Live stream
					if (isNewUrl(item.uri)) {
						// Try to get info from URL
						_pendingItem = item;
						NetworkInfoTask.LoadCallback task = new NetworkInfoTask.LoadCallback() {
							@Override
							public void onLoaded(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Audio115373_ShoutcastInfoCallback records the failed URL so it is not
								// asked again; Audio115373_TrackInfoError removes the progress dialog
								// and reports the failure.
								new Audio115373_ShoutcastInfoCallback(Audio115373.this, item).onError(url, errorCode);
								hideProgress();
								new Audio115373_TrackInfoError(Audio115373.this).run();
							}
						};
						NetworkInfoTask is = new NetworkInfoTask(
								task);
						_trackInfoTask = is;
						is.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Audio file
					_pendingItem = item;
					// The callback posts its dialog work to _uiHandler, so it does not depend on
					// which thread delivers onTrackInfo.
					TrackInfoCallback task = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							_trackInfoTask = null;
							_pendingItem = null;
							if (_uiHandler != null) {
								_uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio115373.this.removeDialog(DIALOG_TRACK_INFO_PROGRESSBAR);
										// A missing or empty looked-up title falls back to the
										// item's title; the other fields become empty when no info
										// came back.
										_trackInfoTitle = info != null && info.title != null
												&& info.title.length() > 0 ? info.title : item.title;
										_trackInfoArtist = info != null ? info.artist : "";
										_trackInfoAlbum = info != null ? info.album : "";
										_trackInfoYear = info != null ? info.year : "";
										_trackInfoShoutcast = "";
										_trackInfoDescription = item.description;
										_trackInfoScrollY = 0;
										_showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask ai = new AssetInfoTask(task);
						_trackInfoTask = ai;
						try {
							String path = item.uri;
							// The asset path joins the folder and the item URI. For example,
							// folder "Audio115373" and URI "a.mp3" open "Audio115373/a.mp3"; an
							// empty folder uses the URI alone.
							String folder = _playlist != null ? _playlist.folder : "Audio115373"; // none yet after a rotation
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor fd = getAssets().openFd(path);
							ai.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is abandoned and the
							// item's own details are shown instead.
							e.printStackTrace();
							_trackInfoTask = null;
							_pendingItem = null;
							if (_uiHandler != null) {
								_uiHandler.post(new Audio115373_BasicTrackInfo(this, item));
							}
						}
					} else {
						UrlTrackInfoTask mt = new UrlTrackInfoTask(task);
						_trackInfoTask = mt;
						mt.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example after a recreation that lost it, the progress
				// dialog is removed and an error toast is shown.
				if (_uiHandler != null) {
					_uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Audio115373.this.removeDialog(DIALOG_TRACK_INFO_PROGRESSBAR);
							showToast(getString(
									R.string.error_could_not_get_selected_item));
						}
					});
				}
			}
			break;
		}

		case DIALOG_TRACK_INFO: {
			// The info dialog is refilled from the saved fields only while it is meant to be
			// showing.
			if (_showingTrackInfo) {
				updateTrackInfoViews();
			}
			break;
		}

		} // switch (id)
	}

	/**
	 * Fills the info dialog from the _trackInfo fields. An empty title shows the
	 * track_has_no_title text, and each of artist, album, year, stream info and description hides
	 * its heading, divider and text when empty.
	 */
	void updateTrackInfoViews() {
		if (_trackInfoView != null) {
			TextView text = (TextView) _trackInfoView
					.findViewById(R.id.title_text);
			if (text != null) {
				text.setText(_trackInfoTitle != null
						&& _trackInfoTitle.length() > 0 ? _trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			View heading = _trackInfoView
					.findViewById(R.id.artist_heading);
			View line = _trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) _trackInfoView.findViewById(R.id.artist_text);
			if (_trackInfoArtist != null && _trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(_trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = _trackInfoView.findViewById(R.id.album_heading);
			line = _trackInfoView.findViewById(R.id.album_line);
			text = (TextView) _trackInfoView.findViewById(R.id.album_text);
			if (_trackInfoAlbum != null && _trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(_trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = _trackInfoView.findViewById(R.id.year_heading);
			line = _trackInfoView.findViewById(R.id.year_line);
			text = (TextView) _trackInfoView.findViewById(R.id.year_text);
			if (_trackInfoYear != null && _trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(_trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = _trackInfoView.findViewById(R.id.shoutcast_heading);
			line = _trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) _trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (_trackInfoShoutcast != null
					&& _trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(_trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			heading = _trackInfoView.findViewById(R.id.description_heading);
			line = _trackInfoView.findViewById(R.id.description_line);
			text = (TextView) _trackInfoView
					.findViewById(R.id.description_text);
			if (_trackInfoDescription != null
					&& _trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (text != null) {
					text.setText(_trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) _trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out;
						// _trackInfoScrollY holds the position saved before recreation, or 0.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, _trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Clears the running lookup and its item once the progress dialog is removed.
	 */
	void hideProgress() {
		_trackInfoTask = null;
		_pendingItem = null;
	}

	/**
	 * A newly shown info dialog starts scrolled to the top.
	 */
	void resetTrackInfoState() {
		_trackInfoScrollY = 0;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			_trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(_trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									_showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							_showingTrackInfo = false;
						}
					}).create();
			break;
		}

		case DIALOG_TRACK_INFO_PROGRESSBAR: {
			result = new ProgressDialog(this);
			ProgressDialog dlg = (ProgressDialog) result;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (_trackInfoTask != null) {
						_trackInfoTask.cancel(true);
						_trackInfoTask = null;
						_pendingItem = null;
						Audio115373.this
								.removeDialog(DIALOG_TRACK_INFO_PROGRESSBAR);
					}
				}
			});
			break;
		}

		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	private static String getEventName() {
		// Gives "audio_event" from the TYPE constant.
		return TYPE.toLowerCase() + "_event";
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's recorded status is read again: EXPANDED starts
		// a new expansion, SAVED loads the saved file with a one-day maximum age, and other
		// statuses do nothing.
		if (_playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio115373_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // one day
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager
				.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		Object result;
		_retainingInstance = true;
		result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The audio service is bound with the START action unless a bind is already live or
		// pending; onServiceConnected finishes the setup.
		_playerType = PodcastPreferences
				.getPlayerMode(this);
		if (!_serviceBound && !_bindPending) {
			_bindPending = true;
			Intent intent = new Intent(Start, null,
					this, AudioService.class);
			intent.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, _audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The bindService result is stored, so a failed bind is tried again on the next onStart.
		if (!_cacheConnected) {
			_cacheConnected = bindService(new Intent(this, AudioCacheService.class),
					_cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so each start registers it once. _broadcastManager is set in onCreate,
		// which runs before onStart.
		if (_audioReceiver == null) {
			IntentFilter filter = new IntentFilter(StateChanged);
			filter.addAction(NowPlayingTextChanged);
			filter.addAction(PositionChanged);
			filter.addAction(TrackChanged);
			filter.addAction(AudioError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_audioReceiver = new AudioServiceReceiver();
			if (_audioReceiver != null) {
				_broadcastManager.registerReceiver(_audioReceiver,
						filter);
			}
		}

		if (_ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RingtoneSet);
			filter.addAction(RingtoneError);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_ringtoneReceiver = new SetRingtoneReceiver();
			if (_ringtoneReceiver != null) {
				_broadcastManager.registerReceiver(_ringtoneReceiver,
						filter);
			}
		}

		if (_playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PlaylistLoaded);
			filter.addAction(LoadFailed);
			filter.addAction(Saved);
			filter.addAction(Expanded);
			filter.addAction(Error);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_playlistReceiver = new PlaylistManagerReceiver();
			if (_playlistReceiver != null) {
				_broadcastManager.registerReceiver(
						_playlistReceiver, filter);
			}
		}

		if (_cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheLoaded);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			_cacheReceiver = new AudioCacheServiceReceiver();
			_broadcastManager.registerReceiver(_cacheReceiver, filter);
		}

		refreshPlaybackUi();
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup is marked finished at once; the dialog swap is posted to the UI handler.
		_trackInfoTask = null;
		_pendingItem = null;
		if (_uiHandler != null) {
			_uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio115373.this.removeDialog(DIALOG_TRACK_INFO_PROGRESSBAR);
					fillShoutcastTrackInfo(item, info);
					_trackInfoScrollY = 0;
					_showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// An info object that is the ShoutcastInfo.empty() instance is handled like null.
		// Otherwise the title gains a blank line and the song title, and the stream text lists
		// status, current and unique listeners, peak, maximum and bitrate on separate lines;
		// status is online for any non-zero value.
		if (info != null && info != ShoutcastInfo.empty()) {
			String line = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				_trackInfoTitle = item.title + line
						+ line + info.getSongTitle();
			} else {
				_trackInfoTitle = item.title;
			}
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ line
					+ getString(
							R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners)
					+ line
					+ getString(
							R.string.metadata_peak_listeners,
							info.peakListeners)
					+ line
					+ getString(
							R.string.metadata_max_listeners,
							info.maxListeners)
					+ line
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			_trackInfoTitle = item.title;
			shoutcast = "";
		}
		_trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so no values from an earlier audio-file lookup remain
		// in the dialog.
		_trackInfoArtist = "";
		_trackInfoAlbum = "";
		_trackInfoYear = "";
		_trackInfoDescription = item.description;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void attachToService(Playlist playlist) {
		// Passes the playlist to the service while keeping the service's current track. If the
		// service's playlist differs in content from _playlist and is not the same playlist, the
		// method returns without handing anything over. Otherwise the current index is kept when
		// its item matches the service's current item, or is found in the new playlist by item and
		// then by URI. Finally the player state is copied and the playlist is given to the
		// service.
		if (_audioService != null && playlist != null) {
			Playlist playing = _audioService.getPlaylist();
			if (playing != null) {
				Playlist.beginMerge();
				if (!playing.isSameContent(_playlist)) {
					if (!playing.isSameAs(playlist)) {
						return;
					}
					int index = playing.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(playing.getItem(index),
									_audioService.getCurrentItem())) {
						AudioItem shoutcast = _audioService.getCurrentItem();
						if (shoutcast != null) {
							index = playlist.indexOf(shoutcast);
							if (index == -1) {
								index = playlist.indexOfUri(shoutcast.uri);
							}
						} else {
							// With no current item the index is -1, which isValidIndex rejects, so
							// the index stays as it was.
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = _audioService.getPlayerState();
			}
			_audioService.setPlaylist(playlist);
			_audioService.resumePosition = 0;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item and the dialog fields are saved so that onCreate and onPrepareDialog
		// can rebuild the info dialog or continue the lookup after recreation.
		if (_pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", _pendingItem);
		}
		outState.putString("LastBad7Html", _lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", _showingTrackInfo);
		if (_showingTrackInfo && _trackInfoView != null) {
			View scrollView = _trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll position is read from the live dialog view, since the field only
				// holds the last restored value.
				_trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", _trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", _trackInfoTitle);
		outState.putString("TrackInfoAlbum", _trackInfoAlbum);
		outState.putString("TrackInfoArtist", _trackInfoArtist);
		outState.putString("TrackInfoYear", _trackInfoYear);
		outState.putString("TrackInfoShoutcast", _trackInfoShoutcast);
		outState.putString("TrackInfoDescription", _trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				_startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", _needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", _playlistExpandable);
		outState.putString("StatusText", _statusText);
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved only when the manager is not already saving or
		// expanding.
		if (_playlistExpandable && !Audio115373_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (_cacheTask != null) {
			_cacheTask.cancel(true);
			_cacheTask = null;
		}
		// A bind still waiting to connect is released too.
		if (_serviceBound || _bindPending) {
			unbindService(_audioConnection);
			_serviceBound = false;
			_bindPending = false;
		}
		if (_cacheConnected) {
			unbindService(_cacheServiceConnection);
			_cacheConnected = false;
		}
		if (_audioReceiver != null) {
			_broadcastManager.unregisterReceiver(_audioReceiver);
			_audioReceiver = null;
		}
		if (_ringtoneReceiver != null) {
			_broadcastManager.unregisterReceiver(_ringtoneReceiver);
			_ringtoneReceiver = null;
		}
		if (_playlistReceiver != null) {
			_broadcastManager.unregisterReceiver(_playlistReceiver);
			_playlistReceiver = null;
		}
		if (_cacheReceiver != null) {
			_broadcastManager.unregisterReceiver(_cacheReceiver);
			_cacheReceiver = null;
		}
		// Cached views are dropped because the next start can face a rebuilt layout; the lookup
		// helpers find them again.
		_titleView = null;
		_seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio115373_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return TYPE;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio115373_activity_title);

		// Configure the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (_playButton == null) {
			_playButton = (ImageButton) findViewById(R.id.play);
		}
		if (_playButton != null) {
			_playButton.setOnClickListener(this);
		}
		if (_pauseButton == null) {
			_pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (_pauseButton != null) {
			_pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Use a linear layout manager
		_recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relayout when only its contents change.
		_recyclerView.setHasFixedSize(true);
		_layoutManager = new LinearLayoutManager(this);
		_recyclerView.setLayoutManager(_layoutManager);

		if (_swatchIndex == -1) {
			_swatchIndex = AppUtils.getThemeColor(this);
		}
		// True when the info dialog was showing or a lookup was pending before recreation; the
		// load then asks for a maximum age of 0 instead of one day.
		boolean dontLoad = false;
		if (savedInstanceState != null) {
			dontLoad = _showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			_lastBadUrl = savedInstanceState.getString("LastBad7Html");
			_pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (_pendingItem != null) {
				dontLoad = true;
			}
			_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			_trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			_trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			_trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			_statusText = savedInstanceState.getString("StatusText");
			if (_statusText != null) {
				setTitleText(_statusText);
			}
			_startProgressWhenActionReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			_needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			_playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The launching track is played once, not again when the screen is recreated.
		if (intent != null && savedInstanceState == null) {
			_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		_autoPlayPending = false;
		// While the manager is still loading or expanding, no new request is sent: its broadcast
		// will deliver the playlist, expandability is computed only on a fresh start, and the
		// refresh animation resumes if an expansion is running.
		if (!Audio115373_PlaylistManager.isLoadingOrExpanding(this)) {
			_playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio115373_track_types,
					R.array.Audio115373_track_files);
			if (_playlistExpandable) {
				_needRefreshAction = true;
				loadPlaylist(!_showingTrackInfo && !dontLoad ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the saved modes, and shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = AudioPlaylist;
				Playlist.Builder loaded = builder.addTracks(this,
						R.array.Audio115373_track_files,
						R.array.Audio115373_track_titles,
						R.array.Audio115373_track_descriptions,
						R.array.Audio115373_track_types);
				loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.originatingActivity = getClass().getName();
				_playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				_needRefreshAction = _playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio115373_track_types,
						R.array.Audio115373_track_files);
			}
			if (Audio115373_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			_lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	private void applyThemeColors(int colorToApply) {
		// -1 derives the primary colour from the toolbar theme, when that resource resolves; any
		// other value is used as the primary colour. The accent starts equal to the primary and
		// becomes the theme's secondary colour when the theme resolves. The transport buttons and
		// time labels take the primary colour, and the two mode indicators take the accent.
		if (colorToApply == -1) {
			int resId = ThemeAttrs.getResourceId(
					this, R.attr.toolbar_theme);
			if (resId != 0) {
				colorToApply = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, resId));
				_primaryColor = colorToApply;
			}
		} else {
			// Apply the specified swatch color
			_primaryColor = colorToApply;
		}

		_accentColor = _primaryColor;

		int resId = ThemeAttrs.getResourceId(
				this, R.attr.toolbar_theme);
		if (resId != 0) {
			_accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, resId),
					_primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(_primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(_primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(_primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(_accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(_primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryBgColor, int addedColors) {
		// -1 means no swatch background, so the controls keep their colour; the second value is
		// still passed on to applyThemeColors.
		if (primaryBgColor != -1) {
			_swatchColor = primaryBgColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(_swatchColor);
			}
		}
		applyThemeColors(addedColors);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode and the one that matches
		// the repeat mode, which falls back to the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				item = subMenu
						.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the first result is checked. A grant sets the sound with the remembered index; a
		// refusal does nothing, and either way the request is cleared afterwards.
		switch (requestCode) {
		case REQUEST_ID_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(_permissionItemIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case REQUEST_ID_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(_permissionItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case REQUEST_ID_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSystemSound(_permissionItemIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		_permissionRequestCode = -1;
		_permissionItemIndex = -1;
	}

	private void refreshList() {
		if (_recyclerView == null) {
			return;
		}
		// The adapter is created once and later only given the new playlist, so row views are
		// reused.
		if (_recyclerView.getAdapter() == null) {
			_recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, _playlist, R.layout.audio_list_row_audio115373));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(_playlist);
			}
		}
		restoreListScroll();
		if (_playlist != null && _audioService != null) {
			boolean playerChanged = false;
			// Same rule as in onServiceConnected: the requested track starts when the player is
			// stopped, or paused on another playlist. The request is cleared either way, and
			// without a request _autoPlayPending may start track 0.
			if (_autoPlayTrack >= 0) {
				playerChanged = !_playlist
						.isSameAs(_audioService.getPlaylist());
				if (_audioService.isStopped() ||
					_audioService.isPaused() && playerChanged)
				{
					playTrack(_autoPlayTrack);
				}
				_autoPlayTrack = -1;
			} else {
				if (!_autoPlayPending) {
					return;
				}
				playerChanged = !_playlist
						.isSameAs(_audioService.getPlaylist());
				if (_audioService.isStopped() ||
					_audioService.isPaused() && playerChanged)
				{
					playTrack(0);
				}
			}
			_autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// A negative index, such as RecyclerView.NO_POSITION, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(TYPE, "Play", "Audio115373");
	}

	/**
	 * Playlist name and file used with the manager. The action and broadcast strings below must
	 * match those the playlist manager, AudioService, SetRingtoneService and AudioCacheService
	 * send and accept.
	 */
	static protected final String AudioPlaylist = "Audio115373/playlist_2";
	static private final String PlaylistJson = "Audio115373_playlist.json";
	static private final String Start = "daldetra.chariya.offline.audio.action.START";
	static private final String Save = "daldetra.chariya.offline.Audio115373.PlaylistManager.action.SAVE";
	static private final String Expand = "daldetra.chariya.offline.Audio115373.PlaylistManager.action.EXPAND";
	static private final String Load = "daldetra.chariya.offline.Audio115373.PlaylistManager.action.LOAD";
	static private final String PlaylistLoaded = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static private final String LoadFailed = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static private final String Expanded = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static private final String Saved = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static private final String Error = "daldetra.chariya.offline.Audio115373.PlaylistManager.broadcast.ERROR";
	static private final String TrackChanged = "daldetra.chariya.offline.broadcast.TRACK_CHANGED";
	static private final String StateChanged = "daldetra.chariya.offline.broadcast.STATE_CHANGED";
	static private final String PositionChanged = "daldetra.chariya.offline.broadcast.POSITION_CHANGED";
	static private final String NowPlayingTextChanged = "daldetra.chariya.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static private final String AudioError = "daldetra.chariya.offline.broadcast.ERROR";
	static private final String RingtoneSet = "daldetra.chariya.offline.SetRingtoneService.RINGTONE_SET";
	static private final String RingtoneError = "daldetra.chariya.offline.SetRingtoneService.ERROR";
	static private final String AudioCacheDownload = "daldetra.chariya.offline.AudioCache.action.DOWNLOAD";
	static private final String AudioCacheDelete = "daldetra.chariya.offline.AudioCache.action.DELETE";
	static private final String AudioCacheLoaded = "daldetra.chariya.offline.AudioCache.broadcast.LOADED";
	static private final String TYPE = "Audio";
	/**
	 * Ids for showDialog and removeDialog; they share values with the request codes but live in a
	 * separate namespace.
	 */
	static private final int DIALOG_TRACK_INFO = 2;
	static private final int DIALOG_TRACK_INFO_PROGRESSBAR = 3;
	/**
	 * The three sound request codes are passed to requestPermissions and matched in
	 * onRequestPermissionsResult; REQUEST_ID_REVIEW marks the return from the settings screen.
	 */
	static private final int REQUEST_ID_RINGTONE = 1;
	static private final int REQUEST_ID_NOTIFICATION = 2;
	static private final int REQUEST_ID_ALARM = 3;
	static private final int REQUEST_ID_REVIEW = 50;
	/**
	 * Context menu group ids; onContextItemSelected picks the action by group and reads the track
	 * index from the item id.
	 */
	static private final int GROUP_ID_RINGTONE = 1;
	static private final int GROUP_ID_NOTIFICATION = 2;
	static private final int GROUP_ID_ALARM = 3;
	static private final int GROUP_ID_SHARE = 4;
	static private final int GROUP_ID_TRACK_INFO = 6;
	static private final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	static private final int GROUP_ID_DOWNLOAD = 12;
	static private final int GROUP_ID_DELETE = 13;
	static private final int GROUP_ID_PLAY_TRACK = 14;
	static private final int GROUP_ID_PLAY = 15;
	static private final int GROUP_ID_PAUSE = 16;
	static private final int GROUP_ID_STOP = 17;
	static private final int GROUP_ID_RESTART = 18;
	static private final int GROUP_ID_REMOVE = 19;
}

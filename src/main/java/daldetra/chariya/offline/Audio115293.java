/*
 * An activity that lists the tracks of one playlist, lets the user play them through a bound
 * AudioService, and manages the download cache through a bound AudioCacheService. The playlist is
 * built from resource arrays, or it is loaded, expanded and saved by Audio115293_PlaylistManager.
 * That manager is started with intents and answers with local broadcasts, which
 * PlaylistManagerReceiver uses to install the new playlist, sync it into the service and refresh
 * the list. Play, pause, seek and skip requests go to AudioService as intents, and its state,
 * position and title broadcasts come back through AudioServiceReceiver to drive the seek bar,
 * title, buttons and row indicators. onStart binds both services and registers four receivers, and
 * onStop saves the playlist and undoes the bindings and registrations. Shuffle and repeat choices
 * persist in a named preferences file, and CacheUpdateTask reconciles each track's cache state
 * with the files on storage and with the player.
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
import android.graphics.Color;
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
 * PlaylistAdapter calls back into onTrackClick and onCreateTrackContextMenu, and the control
 * buttons route their clicks to onClick, so every user action on the screen enters through one of
 * these three methods.
 */
public class Audio115293 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; updatePlayerUi
     * and the broadcast handlers compare it with R.string.no_track to decide whether to overwrite
     * it, and it is saved under "StatusText".
     */
    private String statusText;
    /**
     * Color.WHITE is the "not chosen yet" value: onCreate replaces it with AppUtils.getThemeColor,
     * and the value is also passed when the app name is fetched for the fallback share text.
     */
    int themeColor = Color.WHITE;
    /**
     * Set only by onToolbarSwatchReady, and only for a non-white swatch, where it becomes the
     * background of the music_controls layout.
     */
    private int swatchColor;
    /**
     * Static, so one helper serves every instance of the activity; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    /**
     * The latest cache reconciliation task; a new one is started on each cache service connection
     * and each cache LOADED broadcast, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;

    /// Ask for permissions before trying to create or overwrite a file
    private int pendingPermissionRequest = -1;
    /// Needed to remember which 'set' request is being granted:
    ///  codes in list below & track index that was long-clicked
    private int pendingTrackIndex = -1;

    /**
     * These three codes name the sound type to set; the same values serve as request codes for
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell from the code
     * alone which type was asked for.
     */
    private final static int PERMISSION_CODE_SET_RINGTONE = 1;
    private final static int PERMISSION_CODE_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_CODE_SET_ALARM_SOUND = 3;

    /**
     * Both colors are applied as SRC_IN tints: primaryColor marks an active control or mode,
     * secondaryColor an inactive one; applyThemeColors replaces these starting values.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused by showToast, so quick mode changes swap its text instead of queuing a
     * new toast for each tap.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean firstLaunch = true;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides between
     * loading or expanding and building the playlist at once, and whether onStop and onRestart
     * talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation that was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean needRefreshAction;
    /**
     * When set, refreshList and onServiceConnected start track 0; onCreate clears it, so it starts
     * false on each creation.
     */
    private boolean autoStartPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it goes
     * back to -1 once acted on so the track is started at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * The playlist shown by the list; onServiceConnected may replace it with the service's own
     * instance so both sides then share one object.
     */
    private Playlist playlist;

    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; most player actions
     * are skipped while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection arrives; bindRequested becomes true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending.
     */
    private  boolean serviceBound = false;
    private  boolean bindRequested = false;

    private AudioServiceReceiver audioReceiver;
    /**
     * The cache service from cacheConnection; context-menu cache actions fall back to plain
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheOperations trackInfoHolder;
    /**
     * Holds the return value of bindService, so a failed bind leaves it false and onStart tries
     * again.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcasts stay inside this process; all four receivers are registered with this
     * manager in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each flag gates one context-menu entry and its handler; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private View trackInfoView;
    /**
     * Current phase of the title blink, flipped on each blinker tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * A Handler created with the activity, used to move results from the track-info tasks back
     * onto the thread that owns the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item has been
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * trackInfoTitle through trackInfoScrollY hold what dialog 2 shows; onSaveInstanceState stores
     * them and onCreate reads them back, so the dialog keeps its contents across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched while progress dialog 3 is up; it is cleared when the
     * fetch ends, fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    BaseTrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be open; its OK button and cancel listener reset it.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose info fetch failed with a network or bad-answer error;
     * isNewUrl compares against it. volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastBadUrl;


    /* Update current progress at a 1-second rate, unless we've
     * stopped playing */
    private SeekBar seekBar;
    /**
     * Each run toggles currentTimeView between visible and invisible to show a paused state;
     * stopTitleBlink stops the blinker and forces the view back to visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself 1000 ms
     * later while the service is still playing, so the chain stops by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
                if (audioService != null && seekBar != null) {
                    int n = audioService.getPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    if (n != -1) {
                        seekBar.setProgress(n);
                        setCurrentTimeText(TimeFormat.format(n));
                    } else {
                        seekBar.setProgress(n);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as its default. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not the name of a ShuffleMode constant.
     * getSharedPreferences normally returns an instance, so the saved or default mode is the usual
     * result; null reaches the caller only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences p = getPrefs();
        if (p != null) {
            String s = p.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(s);
        }
        return null;
    }

    /**
     * Order of precedence: the saved preference, then the activity's playlist, then the service,
     * then SEQUENTIAL. Because the preference read normally succeeds, the saved value is what
     * callers usually see.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as loadSavedShuffleMode, using the key "REPEAT_MODE" with OFF as its default;
     * an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences p = getPrefs();
        if (p != null) {
            String s = p.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(s);
        }
        return null;
    }

    /**
     * Same precedence as getShuffleMode: the saved preference, then the activity's playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The file is private. The shuffle and repeat choices live in this named file, so they are
     * not tied to one playlist instance.
     */
    private SharedPreferences getPrefs() {
        // A named file is separate from getPreferences, which restoreListPosition and
        // saveListPosition use for the scroll position and player state.
        return getSharedPreferences("daldetra.chariya.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the choice and shows the optional toast. Only SHUFFLE reorders tracks;
     * switching to SEQUENTIAL changes the flag alone and leaves the current order in place.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                // The rows show the new order at once, so a tapped row plays the track it names.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            /* Don't shuffle a second time if the service uses the
             * same instance as the current playlist */
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the new mode is on storage before the toast
                // appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A null or empty message shows nothing. The toast is made once with empty text and then only
     * has its text replaced.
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

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter and the activity's playlist through its field,
     * so both stay in step before the indicator and preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with a
     * primaryColor tint, while OFF and any other mode get the plain repeat drawable tinted
     * secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (newMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * latest text. The view is looked up lazily and cached until onStop or playTrack clears it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * The blinker may have stopped on an invisible phase, so the time view is forced back to
     * visible here.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the view the first time and caches it; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The pause button shows only when the service is playing and holds this screen's playlist; in
     * every other case the play button shows. When both views exist, exactly one of them is
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the player controls from the service. When the service holds this playlist and is
     * prepared, it sets the seek bar range to the duration and the position to the current one,
     * fills both time labels, fills the title if it is blank, and starts the 1-second updater if
     * playing. Otherwise it disables the bar, shows zeros and the no-track title, and refreshes
     * the rows.
     */
    private void updatePlayerUi() {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null) {
                    if (audioService != null && isPlayingThisPlaylist()) {
                        seekBar.setEnabled(true);
                        if (audioService.isPrepared()) {
                            seekBar.setMax(audioService.getDuration());
                            // The title is replaced only when none is shown yet or the no-track
                            // text is shown, so a more specific title set by a broadcast is not
                            // overwritten.
                            if (trackTitleView == null || statusText == null
                                    || statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            int n = audioService.getPosition();
                            if (n != -1) {
                                seekBar.setProgress(n);
                                setCurrentTimeText(TimeFormat.format(n));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                            n = audioService.getDuration();
                            // A duration of -1 means unknown and is shown as 0:00.
                            setTotalTimeText(n != -1?
                                    TimeFormat.format(n) : "0:00");
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        } else {
                            seekBar.setProgress(0);
                        }

                        // The listener is set again on each call. A drag from the user seeks the
                        // service only when the service is on this playlist; otherwise just the
                        // time label follows the thumb.
                        seekBar.setOnSeekBarChangeListener(
                                new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                                        if (fromUser && audioService != null){
                                            if (isPlayingThisPlaylist()) {
                                                audioService.seekTo(progress);
                                            }
                                            setCurrentTimeText(
                                                    TimeFormat.format(progress));
                                        }
                                    }
                                    @Override
                                    public void onStartTrackingTouch(SeekBar s) {}
                                    @Override
                                    public void onStopTrackingTouch(SeekBar s) {}
                                }
                        );
                        updatePlayPauseButtons(audioService.isPlaying());
                    } else {
                        seekBar.setEnabled(false);
                        seekBar.setProgress(0);

                        updatePlayPauseButtons(false);
                        setCurrentTimeText("0:00");
                        setTotalTimeText("0:00");
                        setTrackTitle(getString(R.string.no_track));
                        stopTitleBlink();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; the name says playing but the state is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Hands this playlist to the service, resets the resume position and asks for
                // playback at the playlist's current index, or at index 0 when there is no
                // playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent i = new Intent(
                                audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        i.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
                        startService(i);

                        getEventName();
                        getActivityTitleForAnalytics();
                        // Analytics records the play under a fixed category, action and label.
                        Analytics.logEvent("Audio", "Play", "Audio115293");
                    }
                    break;
                // Pause and stop are sent to the service whichever playlist it is playing.
                case R.id.pause:
                    if (audioService != null) {
                        Intent i = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent i = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    }
                    break;
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only this playlist's cursor moves back and the rows are redrawn to
                // show the new selection.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(
                                audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Mirrors the previous-track case, advancing the local cursor with the MANUAL
                // advance mode when the service is on another playlist.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent i = new Intent(
                                audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(i);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.PlaylistAdvance.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // SEQUENTIAL turns shuffle on; any other mode turns it off.
                    Playlist.ShuffleMode s = getShuffleMode();
                    if (s == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF, with a toast naming the new mode.
                    Playlist.RepeatMode r = getRepeatMode();
                    switch (r) {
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
                    }
                    break;
            }
        } /* if (v != null) */
    } /* void onClick(View v) */

    /**
     * A negative index, such as the -1 value of RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onTrackClick(final int index) {
        if (index < 0) return;
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio115293");
    }

    /* Send a request to play the track currently at the
     * passed index */
    private void playTrack(int index) {
        // The cursor moves before the service is asked to play, so the list and the playlist agree
        // on the current track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at the index or the service is not bound.
        AudioItem t = adapter != null ? adapter.getItem(index) : null;
        if (t != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoResume(false);
                Intent i = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                i.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", index);
                startService(i);
                // Clearing the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // bindService receives the same play intent. Setting bindRequested first stops
                // onStart from issuing a second bind while this one is pending.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * The group id of each entry names the action and the item id carries the track index;
     * onContextItemSelected reads both back. Groups 6, 1, 2, 3 and 4 are track info, ringtone,
     * notification sound, alarm sound and share. An index outside the playlist leaves the menu
     * empty.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem t = playlist.getItem(index);
            if (t != null) {
                menu.setHeaderTitle(t.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs the enabled flag and a device that hasPhoneService accepts.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache actions (groups 11 to 19) of a track that can be cached, each offered
            // when it applies to the track's cache state.
            if (t != null && t.isDownloadable()) {
                CacheItem cache = cacheService != null
                        ? cacheService.getCacheItem(t.uri) : CacheItem.empty();
                boolean playing = cache.state == CacheItem.CacheState.PLAYING
                        || cache.state == CacheItem.CacheState.STREAMING;
                boolean paused = cache.state == CacheItem.CacheState.PAUSED;
                // Example: a track with cached true, state NONE and progress 0 gets "play from
                // cache" and "delete cached file"; a track that is downloading gets "stop caching"
                // plus "play" and no delete entry.
                if (cache.state == CacheItem.CacheState.QUEUED
                        || cache.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_stop_caching);
                } else if (! cache.cached) {
                    menu.add(11, index, 0, R.string.audio_context_menu_play_once_cached);
                    menu.add(12, index, 0, R.string.audio_context_menu_start_caching);
                }
                if (playing) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                } else if (cache.cached) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play_from_cache);
                } else {
                    menu.add(14, index, 0, R.string.audio_context_menu_play);
                }
                if (playing || paused) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                // Reset position is offered when the track is playing or paused or has saved
                // progress above 0.
                if (playing || paused || cache.progress > 0) {
                    menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
                }
                if (cache.cached) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
                }
            }
        }
    } /* onCreateTrackContextMenu */

    /**
     * The item id carries the track index placed there by onCreateTrackContextMenu; -1 marks an
     * item that did not come from that menu and is handed to the superclass. The group id then
     * picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = true;
        AudioItem track = null;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: // track info
                // Opening dialog 3 hands the work to onPrepareDialog, which starts the fetch for
                // gettingTrackInfo.
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        gettingTrackInfo = track;
                        showDialog(3);
                    }
                }
                break;
            // Setting a sound is two steps: on Android M and later the system write-settings
            // permission comes first, through a settings screen; the storage permission check
            // follows in checkPermissionAndSet.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(PERMISSION_CODE_SET_RINGTONE, index);
                    } else {
                        checkPermissionAndSet(PERMISSION_CODE_SET_RINGTONE, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(PERMISSION_CODE_SET_NOTIFICATION_SOUND, index);
                    } else {
                        checkPermissionAndSet(PERMISSION_CODE_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettings(PERMISSION_CODE_SET_ALARM_SOUND, index);
                    } else {
                        checkPermissionAndSet(PERMISSION_CODE_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            // The share text names the track; the app name is used instead when
                            // the text comes back empty.
                            String listeningText = getListeningText(track);
                            if (listeningText.length() == 0) {
                                listeningText =  getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Queues a download that starts playback when it finishes. The play request is wrapped
            // in a PendingIntent carrying the track index, playlist id, manager prefix, title and
            // a second PendingIntent that reloads the saved playlist, and that wrapper goes to the
            // cache service. Live streams and non-downloadable tracks are ignored.
            case 11: // play once cached
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent takes a new request code from RequestCodes.next();
                        // with flags 0, an earlier PendingIntent that matched on the same request
                        // code would be reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("daldetra.chariya.offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio115293_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("daldetra.chariya.offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio115293_PlaylistManager.loadIntent(this,
                                "Audio115293_playlist.json");
                        playIntent.putExtra("daldetra.chariya.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, service);
                            } else {
                                // Without a bound cache service the same request goes as a
                                // DOWNLOAD intent, with AUTOPLAY set and the play PendingIntent
                                // attached.
                                Intent cacheIntent =
                                        new Intent("daldetra.chariya.offline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI",
                                        track.uri);
                                cacheIntent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio115293");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Play and play-from-cache share one path; playTrack makes no distinction between
            // them.
            case 14: // play
            case 15: // play from cache
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio115293");
                break;
            // Starts a download with no autoplay, directly through the bound service or by a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: // start caching
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(track.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("daldetra.chariya.offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI",
                                    track.uri);
                            cacheIntent.putExtra("daldetra.chariya.offline.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no binding the choice does nothing.
            case 13: // stop caching
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Deletes through the bound service when present, otherwise with a DELETE intent to
            // AudioCacheService.
            case 19: // delete cached file
                if (playlist != null) {
                    track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("daldetra.chariya.offline.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("daldetra.chariya.offline.extra.FROM_URI",
                                    track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // If the track is the one the service is on, playback seeks to 0 and auto-resume is
            // turned off as well; in either case the stored progress, keyed by getItemKey, is set
            // to 0 through the cache service. Rows are redrawn only when something changed.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(index), 0);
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
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; for other rows they do nothing.
            case 16: // pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            default:
                rc = super.onContextItemSelected(item);
                break;
        } /* switch (item.getGroupId()) */
        return rc;
    } /* onContextItemSelected(MenuItem item) */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio115293_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper with the "material"
        // argument.
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text from the track's fields. Example: title "Song", album empty, artist
     * "Band", year "1999" gives "Song (Band, 1999)"; with album "Live" it gives "Song (Live, Band,
     * 1999)". A shareable uri is appended after a space. With no title the uri alone is used, and
     * the result is always wrapped in R.string.listening_to.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            if (item.title != null && item.title.length()  > 0) {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (! hasArtist) {
                        if (hasYear) {
                            title += year;
                        }
                    } else {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    title += ")";
                }
                // hasShareableUri decides whether the link is included, so local tracks can be
                // shared by name alone.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningText = title;
            } else if (item.uri != null && item.uri.length() > 0){
                listeningText = item.uri;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /* Fill in the shoutcast listener info for the track and
     * show the track info dialog */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a current song title the dialog title becomes the track title, a
                        // blank line, then the song; otherwise just the track title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + separator + separator +
                                        info.getSongTitle() :
                                item.title;
                        // A nonzero status reads as online. The stream text is five lines joined
                        // by the platform line separator: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        shoutcastInfo = getString(
                                info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    } /* showTrackInfo */

    /**
     * True only for a non-null value different from lastBadUrl. Null gives false.
     */
    private boolean isNewUrl(String url) {
        return url != null && ! url.equals(lastBadUrl);
    }

    /**
     * Resolves the name to a path through the cache service and checks the disk; it is false with
     * no service or with a null or empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /* Hand the loaded playlist to the service, keeping the
     * currently playing track selected */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's stored index is -1 or no longer points at the item it is
                    // playing, the playing item is looked up in the new playlist by identity and
                    // then by uri. Example: a stored index of 3 that points at another item falls
                    // back to indexOf, then indexOfUri, and stays -1 if both fail.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied across before the swap so the new playlist reports
                // what the service is doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // Request 50 is the write-settings screen opened by requestWriteSettings. If the
            // permission is now granted, the remembered request moves on to the storage-permission
            // step; if not, it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Records the request before asking, because the answer comes back later through
     * onActivityResult. OK opens the system write-settings screen for this package with request
     * code 50; Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettings(final int permissionCode, final int trackIndex) {
        pendingPermissionRequest = permissionCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:daldetra.chariya.offline"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android M (API 23) there is no runtime write-settings grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Second step of setting a sound. Without the storage permission it shows a rationale dialog
     * when the platform asks for one, or else requests the permission at once, using the
     * permission code as the request code. With the permission granted it sets the sound now and
     * clears the pending request.
     */
    private void checkPermissionAndSet(int permissionCode, int trackIndex) {
        pendingPermissionRequest = permissionCode;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio115293.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // A code outside the three known ones sets nothing, but the pending request is still
            // cleared.
            switch (permissionCode) {
                case PERMISSION_CODE_SET_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_CODE_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CODE_SET_ALARM_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    } /* checkPermissionAndSet(int, int) */

    /**
     * The track comes from pendingTrackIndex, since the result carries only the request code. A
     * denial sets nothing, and every outcome, including codes handled by the superclass, clears
     * the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_CODE_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int textId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }
        return getString(textId);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; Back or a tap
     * outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent card fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage, playlist, a valid track, not a live stream, and for
     * ringtones a phone-capable device. Each failure shows its own toast. On success
     * SetRingtoneService receives the track, the playlist's folder and the sound type.
     */
    private void setRingtoneOrSound(int clickedIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(clickedIndex)) {
                    track = playlist.getItem(clickedIndex);
                }
                if (track != null) {
                    if(! track.type.isLiveStream()) {
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("daldetra.chariya.offline.SetRingtoneService.AUDIO_ITEM", track);
                            i.putExtra("daldetra.chariya.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("daldetra.chariya.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(i);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    } /* setRingtoneOrSound */

    /**
     * The share item is forced onto the action bar with its icon, or removed when sharing from the
     * menu is off. The refresh item is kept only when needRefreshAction is set, and a refresh
     * animation requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share: when the service is prepared, the text is its now-playing title plus the current
        // track's link if it can be shared; otherwise the text comes from this playlist's current
        // item; failing both, the app name is used.
        boolean rc = true;
        switch(item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText =  getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                break;
            // Changes made from the menu show no toast, because the checked submenu entry already
            // shows the mode.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null /* no toast */);
                rc = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null /* no toast */);
                rc = super.onOptionsItemSelected(item);
                break;
            // Without a playlist the repeat entries are left to the superclass and the mode does
            // not change.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null /* no toast */);
                } else {
                    rc = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null /* no toast */);
                } else {
                    rc = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null /* no toast */);
                } else {
                    rc = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                            R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position, then rebuilds the playlist from the resource arrays
            // through the manager; the list is refilled when the EXPANDED broadcast arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio115293");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }
        return rc;
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio115293_activity_title);

        // Lazy-load controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when only the rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == Color.WHITE) {
            themeColor = AppUtils.getThemeColor(this);
        }

        // needRestore is true when a track-info dialog was open or a fetch was running; the
        // playlist load then asks for a max age of 0 instead of 24 hours.
        boolean needRestore = false;
        if (instance != null) {
            showingTrackInfo = instance.getBoolean("ShowingTrackInfo");
            needRestore = showingTrackInfo;
            // Each key read here is written by onSaveInstanceState under the same name.
            lastBadUrl = instance.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)instance.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                needRestore = true;
            }
            trackInfoTitle = instance.getString("TrackInfoTitle");
            trackInfoAlbum = instance.getString("TrackInfoAlbum");
            trackInfoArtist = instance.getString("TrackInfoArtist");
            trackInfoYear = instance.getString("TrackInfoYear");
            trackInfoShoutcast = instance.getString("TrackInfoShoutcast");
            trackInfoDescription = instance.getString("TrackInfoDescription");
            trackInfoScrollY = instance.getInt("TrackInfoScrollY", 0);

            statusText = instance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = instance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instance.getBoolean("NeedRefreshAction");
            playlistExpandable = instance.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The launching track is played once, not again when the screen is recreated.
        if (i != null && instance == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // When the manager is still loading or expanding, for example after a rotation, no new
        // request is made; the result arrives through PlaylistManagerReceiver. Only a fresh start
        // recomputes expandability, and an expansion in progress restarts the refresh animation.
        if (Audio115293_PlaylistManager.isLoadingOrExpanding(this)) {
            /* Could have rotated while loading in the background,
             * so check for any waiting data now. */
            if (instance == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio115293_track_types, R.array.Audio115293_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio115293_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio115293_track_types,
                    R.array.Audio115293_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); the playlist arrives later by
                // broadcast.
                loadPlaylist(showingTrackInfo || needRestore ? 0 : 86400000L);
            } else {
                // A playlist that needs no expansion is built at once from the four track arrays,
                // with the saved shuffle and repeat modes, and shown through refreshList.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio115293/playlist_0";
                Playlist.Builder trackBuilder = builder.addTracks(this,
                        R.array.Audio115293_track_files,
                        R.array.Audio115293_track_titles,
                        R.array.Audio115293_track_descriptions,
                        R.array.Audio115293_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.originatingActivity = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Color.WHITE tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(Color.WHITE);
    } /* void onCreate(Bundle instance) */

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // State is torn down only when a fetch is running; without one the cancel
                        // just closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the no-title text instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // Three fetch paths: live streams ask the stream for listener data, assets are read
            // from the app's asset folder, and anything else is read from its uri. All of them end
            // in dialog 2, and on failure the progress dialog is removed.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl skips the network fetch and shows
                    // the dialog with empty Shoutcast info.
                    if (isNewUrl(item.uri)) {
                        gettingTrackInfo = item;
                        NetworkInfoTask.LoadCallback listener = new NetworkInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only these two codes keep the url, so isNewUrl skips it next time.
                                if (errorCode == NetworkInfoTask.ERROR_NETWORK
                                        || errorCode == NetworkInfoTask.ERROR_BAD_ANSWER) {
                                    lastBadUrl = url;
                                }
                                // No onLoaded follows, so the progress dialog ends here.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(3);
                                Toast.makeText(Audio115293.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        };
                        // The task keeps a reference in trackInfoTask so the cancel listener and
                        // onDestroy can stop it.
                        NetworkInfoTask task = new NetworkInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                gettingTrackInfo = item;
                // The callback may run off the main thread, so the dialog fields are filled inside
                // a runnable posted to the handler. A missing or empty fetched title falls back to
                // the track's own title.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = info != null ? info.album : null;
                                trackInfoArtist = info != null ? info.artist : null;
                                trackInfoYear = info != null ? info.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Example: folder "Audio115293" and uri "a.mp3" open "Audio115293/a.mp3"; a null
                // or empty folder opens the bare file name.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio115293"; // none yet after a rotation
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // AssetManager.openFd throws an IOException for an asset it cannot open as
                        // a file descriptor, which leads to the fallback below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty()); // title and description alone
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are not assets are read by uri.
                UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no track to fetch there is nothing to wait for, so the progress dialog is
            // removed on a later pass of the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity installs.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchActionBarTextColor) {
        if (swatchPrimary != Color.WHITE) {
            swatchColor = swatchPrimary;
            LinearLayout toolbarBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarBackground != null) {
                toolbarBackground.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(swatchActionBarTextColor);
    }

    /**
     * The parameter shadows the field. Color.WHITE means take the primary color from the toolbar
     * theme, and if that theme attribute does not resolve the field keeps its old value.
     * secondaryColor starts equal to primaryColor and is replaced by the theme's secondary color
     * when the theme is found. Transport controls and time labels get primaryColor, while the
     * shuffle and repeat indicators get secondaryColor until updateShuffleIndicator and
     * updateRepeatIndicator tint them by mode.
     */
    private void applyThemeColors(int primaryColor) {
        int resId;
        if (primaryColor == Color.WHITE) {
            resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, resId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        resId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, resId),
                    this.primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView)findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(this.primaryColor);
        }
    }

    /**
     * Installs the adapter the first time and afterwards swaps in the new playlist, then restores
     * the scroll position. If the service is bound it may start a track: autoPlayTrack when set,
     * otherwise track 0 when autoStartPending is set.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio115293));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /* Restore recycler view scroll position */
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist.
                // Example: launched with AutoPlayTrack 2 while the service is paused on this same
                // playlist, nothing plays and autoPlayTrack still goes back to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing to start the method returns early, leaving autoStartPending
                // untouched.
                if (!autoStartPending) {
                    return;
                }
                boolean match = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the one
        // getPrefs names; a missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with NO_POSITION (-1) replaced by 0. The
            // playlist's player state and current index go into the same commit.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist instead of the intent;
     * the intent names the JSON file and triggers the save, which is reported by a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist() {
        Intent i = new Intent("daldetra.chariya.offline.Audio115293.PlaylistManager.action.SAVE", null, this,
                Audio115293_PlaylistManager.class);
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME",
                "Audio115293_playlist.json");
        Audio115293_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Asks the manager to read the JSON file if it is no older than the given age; it replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long freshnessInMillisecs) {
        Intent i = new Intent("daldetra.chariya.offline.Audio115293.PlaylistManager.action.LOAD", null,
                this, Audio115293_PlaylistManager.class);
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME",
                "Audio115293_playlist.json");
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshnessInMillisecs);
        startService(i);
    }

    /**
     * Places an empty playlist carrying the name, load mode and saved modes as the manager's
     * current one, and passes the resource ids for files, titles, descriptions and types so the
     * manager can fill it. The manager is asked to save afterwards. The refresh animation runs
     * until EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("daldetra.chariya.offline.Audio115293.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio115293_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio115293/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.originatingActivity = getClass().getName();
        Audio115293_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio115293_track_files);
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio115293_track_titles);
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio115293_track_descriptions);
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio115293_track_types);
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.FILENAME",
                "Audio115293_playlist.json");
        i.putExtra("daldetra.chariya.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Before the menu exists the request is only remembered in startProgressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent i = new Intent("daldetra.chariya.offline.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            // bindService returns false when the bind fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter playerFilter = new IntentFilter(
                    "daldetra.chariya.offline.broadcast.STATE_CHANGED");
            playerFilter.addAction("daldetra.chariya.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("daldetra.chariya.offline.broadcast.POSITION_CHANGED");
            playerFilter.addAction("daldetra.chariya.offline.broadcast.TRACK_CHANGED");
            playerFilter.addAction("daldetra.chariya.offline.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "daldetra.chariya.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("daldetra.chariya.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "daldetra.chariya.offline.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        updatePlayerUi();
    }

    /* Connect to the Audio Service */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            audioService = (AudioService)((ServiceBinder)localBinder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            // Only enable pulsing if we're *already* paused
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlayerState() ==
                    AudioService.PlayerState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // An empty service takes this screen's playlist. A service already on the same
                // playlist keeps its own instance, and the activity and adapter switch to it, so
                // both sides change one shared object.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // As in refreshList, the user's own playback is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /* Connect to the Audio Cache Service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)localBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCachedFile("Audio115293_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio115293.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoHolder is cleared along with the flag.
            trackInfoHolder = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The scroll position is saved on every pause, so it survives leaving the screen as well
        // as rotation.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio115293_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        super.onRestoreInstanceState(instance);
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

    @Override
    public void onSaveInstanceState(Bundle instance) {
        super.onSaveInstanceState(instance);
        if (gettingTrackInfo != null) {
            instance.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        instance.putString("LastBad7Html", lastBadUrl);
        instance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instance.putString("TrackInfoTitle", trackInfoTitle);
        instance.putString("TrackInfoAlbum", trackInfoAlbum);
        instance.putString("TrackInfoArtist", trackInfoArtist);
        instance.putString("TrackInfoYear", trackInfoYear);
        instance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instance.putString("TrackInfoDescription", trackInfoDescription);
        instance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instance.putBoolean("NeedRefreshAction", needRefreshAction);
        instance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instance.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio115293_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting to connect is released too. Both flags are reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist with the
     * saved modes and push it into the service; NOT_LOADED starts an expansion; an ERROR carrying
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =
                    intent.getAction();
            if ("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: the service is updated when it has no playlist or was on the
                // one being replaced.
                boolean serviceUpdate = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist p = Audio115293_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved back to the file.
                    savePlaylist();

                    if (serviceUpdate) {
                        // Update current playlist of service player
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    // Only enable pulsing if we're *already* paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayerState() ==
                                    AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand and save playlist in background
                expandPlaylist();
            } else if ("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the LOADED case except that no save is asked for here, because
                // expandPlaylist already told the manager to save after expanding.
                boolean serviceUpdate = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist p =
                        Audio115293_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUpdate) {
                        // Update current playlist of service player
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* No-op */
            } else if ("daldetra.chariya.offline.Audio115293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "daldetra.chariya.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        } /* void onReceive(Context context, Intent intent) */
    } /* class PlaylistManagerReceiver extends BroadcastReceiver */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action =
                    intent.getAction();
            if ("daldetra.chariya.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("daldetra.chariya.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        } /* void onReceive(Context context, Intent intent) */
    } /* class SetRingtoneReceiver extends BroadcastReceiver */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED: the cache file, read in the background, is now the working map; sync again.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio115293.this;
            cacheTask.execute();
        }
    } /* class AudioCacheServiceReceiver extends BroadcastReceiver */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the service's broadcasts onto the controls, ignoring every broadcast while the
         * service holds a different playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* If the service player has moved on to a different
             * playlist, this broadcast is not about ours. */
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("daldetra.chariya.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    intent.getStringExtra("daldetra.chariya.offline.extra.NOW_PLAYING_TEXT");
                // A title arriving after the player has stopped is blanked when a real title is
                // already showing; an empty or missing title shows the no-track text.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Avoid restoring the 'prepared' text after playing
                    // and stopping.
                    if (audioService != null &&
                            audioService.getPlayerState() ==
                            AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("daldetra.chariya.offline.broadcast.TRACK_CHANGED".equals(action)) {
                /* No-op */
            } else if ("daldetra.chariya.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("daldetra.chariya.offline.extra.STATE");
                intent.getIntExtra("daldetra.chariya.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; a null or unknown name makes
                // valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Playing rebuilds the whole control set; Paused swaps in the play button and
                    // starts the blink; Preparing shows the new title and resets the position;
                    // Stopped clears position, buttons, blink and title.
                    case Playing:
                       updatePlayerUi();
                       updatePlayPauseButtons(true);
                       stopTitleBlink();
                       break;
                    case Paused:
                       updatePlayPauseButtons(false);
                       if (titleBlinker != null) {
                           titleBlinker.start();
                       }
                       break;
                    case Preparing:
                       if (audioService != null) {
                           setTrackTitle(audioService.getNowPlayingText());
                       }
                       updatePlayPauseButtons(true);
                       stopTitleBlink();
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setCurrentTimeText("0:00");
                       break;
                    case Stopped:
                       if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                       }
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setCurrentTimeText("0:00");
                       updatePlayPauseButtons(false);
                       stopTitleBlink();
                       if (statusText != null &&
                               ! statusText.equals(getString(R.string.no_track))) {
                           setTrackTitle("");
                       }
                       break;
                    default:
                       break;
               }
               // Rows are redrawn after every state change so their per-track indicators follow
               // the player.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
            } else if ("daldetra.chariya.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int n = intent.getIntExtra(
                            "daldetra.chariya.offline.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(n);
                    setCurrentTimeText(TimeFormat.format(n));
                }
            } else if ("daldetra.chariya.offline.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("daldetra.chariya.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error message takes the title line's place.
                    setTrackTitle(errorMessage);
                }
            }
        } /* onReceive */
    }

    /* Bring the cache state of each track in line with the
     * files on storage and the service player's state */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; the background pass reads the playlist and both services
         * through it.
         */
        Audio115293 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean canDownload = CachePolicy.canDownloadNow();

                if (activity.audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() stands in as the
                    // current track.
                    boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistMatch
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String identifier = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);
                        // Only items the cache service reports as loaded are reconciled. A cached
                        // flag whose file is gone, or whose storage is unavailable, is cleared; a
                        // DOWNLOADED item without the flag gets it when the file exists and is
                        // reset to NONE when it does not.
                        if (activity.cacheService.isItemLoaded(identifier)) {
                            CacheItem cache = activity.cacheService.getCacheItem(identifier);
                            if (cache.cached) {
                                if (!(storageAvailable && activity.cacheFileExists(identifier))) {
                                    activity.cacheService.setItemFlag(identifier, false);
                                    changed = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.cacheFileExists(identifier)) {
                                    activity.cacheService.setItemFlag(identifier, true);
                                } else {
                                    activity.cacheService.setItemStatus(identifier, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state comes from the snapshot read before the changes above.
                            // Queued downloads restart when CachePolicy allows downloading, and a
                            // row marked playing or streaming that is not the current track
                            // becomes STOPPED.
                            CacheItem.CacheState newState = cache.state;
                            if (canDownload && newState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && ! track.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(track.uri);
                                }
                            } else if ((newState == CacheItem.CacheState.PLAYING ||
                                    newState == CacheItem.CacheState.STREAMING)
                                    && (! playlistMatch || ! isCurrentTrack)) {
                                activity.cacheService.setItemStatus(identifier, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes the player's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and no change while stopped.
                        if (playlistMatch && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setItemStatus(identifier, newState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(identifier,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run; rows already consistent are
                    // skipped by the continue statements, so changed is set only when a flag or
                    // status is rewritten.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String identifier = track.uri;
                        if (activity.cacheService.isItemLoaded(identifier)) {
                            CacheItem cache = activity.cacheService.getCacheItem(identifier);
                            if (cache.cached) {
                                if (storageAvailable && activity.cacheFileExists(identifier)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(identifier, false);
                            } else {
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.cacheFileExists(identifier)) {
                                    activity.cacheService.setItemFlag(identifier, true);
                                } else {
                                    activity.cacheService.setItemStatus(identifier, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is autoboxed into the Object result that onPostExecute casts back to
            // Boolean.
            return changed;
        } /* protected final Object doInBackground(Object[] params) */

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } /* protected final void onPostExecute(Object result) */
    } /* final class CacheUpdateTask extends AsyncTask */

} /* extends AndromoActivity */

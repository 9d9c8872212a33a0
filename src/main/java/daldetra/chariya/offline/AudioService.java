/*
 * Each start request is routed by its action in onStartCommand to onPlay, pause, stop or skip.
 * Playing a track goes through prepare, which builds a new MediaPlayer, picks its source in
 * setSource and prepares it asynchronously; onPrepared then starts it and makes the service
 * foreground. The held Playlist is shared state: the service moves its current index, writes its
 * playerState on every change and reads its repeat and shuffle modes when a track ends. A PLAY
 * that names another playlist sends that manager's load intent and waits on a local receiver.
 * Managers on worker threads reach the running instance only through static calls that post to the
 * main thread.
 */
package daldetra.chariya.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of the playlist a screen hands over: an asset from the playlist's folder, a
 * copy from AudioCacheService when one is cached, otherwise the URL by streaming. Screens bind
 * to it, send the play, pause, stop, previous and next actions, and follow the
 * player through local broadcasts. All work runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /** The names are sent as the STATE extra and read back with valueOf. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The start actions handled in onStartCommand; the getters below hand the same strings to
     * screens.
     */
    static final String ACTION_PLAY = "daldetra.chariya.offline.audio.action.PLAY";
    static final String ACTION_PAUSE = "daldetra.chariya.offline.audio.action.PAUSE";
    static final String ACTION_STOP = "daldetra.chariya.offline.audio.action.STOP";
    static final String ACTION_PREVIOUS = "daldetra.chariya.offline.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "daldetra.chariya.offline.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "daldetra.chariya.offline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "daldetra.chariya.offline.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "daldetra.chariya.offline.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "daldetra.chariya.offline.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "daldetra.chariya.offline.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "daldetra.chariya.offline.extra.TITLE";
    static final String EXTRA_STATE = "daldetra.chariya.offline.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "daldetra.chariya.offline.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "daldetra.chariya.offline.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "daldetra.chariya.offline.extra.ERROR_MESSAGE";

    /**
     * Every broadcast below gets CATEGORY_DEFAULT in broadcast(), so receiving filters must list
     * that category.
     */
    static final String BROADCAST_STATE_CHANGED = "daldetra.chariya.offline.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "daldetra.chariya.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED =
            "daldetra.chariya.offline.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "daldetra.chariya.offline.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "daldetra.chariya.offline.broadcast.ERROR";

    // A playlist manager's broadcasts are its action prefix followed by these names.
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MANAGER_ERROR = "broadcast.ERROR";
    private static final String MANAGER_EXTRA_PLAYLIST_ID =
            "daldetra.chariya.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MANAGER_EXTRA_STATUS =
            "daldetra.chariya.offline.PlaylistManager.extra.STATUS";

    private static final String CHANNEL_ID = "audio_player";
    // Resource ids such as the cache service's R.id.audio_download_notification are never this
    // small, so the two notifications do not replace each other.
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the static calls from the playlist managers' worker threads.
    private static volatile WeakReference<AudioService> running;
    // The playlist a manager loaded last; a PLAY waiting for that manager takes it from here.
    private static volatile Playlist lastLoadedPlaylist;

    /**
     * Start offset in ms of the next track that gets prepared; it is used once and then reset
     * to 0.
     */
    public int resumePosition;
    /**
     * Read by prepare and stop: stop saves the position only when this is on, and prepare then
     * clears it when a different track is loaded.
     */
    private boolean autoResume;

    private Playlist playlist;
    /**
     * Repeat mode kept while no playlist is held; getRepeatMode returns it only when playlist is
     * null.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and releasePlayer; calls that query the player's position or
     * length check it first.
     */
    private boolean prepared;
    private boolean streaming;
    private String nowPlayingText = "";

    private LocalBroadcastManager broadcastManager;
    /**
     * Stays null until the bind in onCreate connects; until then getCachedPath finds nothing and
     * URL tracks stream.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // A PLAY for a playlist this service does not hold waits for its manager's broadcast.
    private String pendingPlaylistId;
    /**
     * The manager prefix and index survive cancelPendingPlaylist, which clears only the id and the
     * receiver; a null id is what marks that nothing is awaited.
     */
    private String pendingManagerPrefix;
    private int pendingTrackIndex;
    private BroadcastReceiver pendingReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service hands itself over through serviceRef; a binder of any other kind
            // leaves cacheService null.
            if (binder instanceof ServiceBinder) {
                Object service = ((ServiceBinder<?>) binder).serviceRef.get();
                if (service instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) service;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for keepInStep, which reaches this instance from the managers' static calls.
        running = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; the connection arrives
        // later on the main thread.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means a killed process is not restarted for this service unless start
        // requests are still pending.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending receiver is unregistered first so a late manager broadcast cannot reach a
        // destroyed service.
        cancelPendingPlaylist();
        releasePlayer();
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared only when it still points here, so a newer instance created meanwhile stays
        // reachable.
        if (running != null && running.get() == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the next PLAY, PREVIOUS, NEXT and the end of a track work on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When on, STOP keeps the stopped position in resumePosition, so playing the same track
     * again goes on from there.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is prepared, playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The loaded track comes from its URL, not from an asset or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Position in ms, or -1 without a prepared track. */
    public int getPosition() {
        // Example: with no prepared track this gives -1 instead of asking a player that is still
        // preparing or already released.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, or -1 when it is not known. */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A zero or negative length from the player, as with a live stream, becomes -1.
        return duration > 0 ? duration : -1;
    }

    /** The title of the current track, or "" when there is none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track last loaded, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Moves in the prepared track; without one, the next track starts there. */
    public void seekTo(int position) {
        // Without a prepared track the position waits in resumePosition until onPrepared seeks to
        // it and resets it.
        if (isPrepared()) {
            player.seekTo(position);
        } else {
            resumePosition = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Shuffle mode lives only on the playlist; without one the answer is SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /** Kept by the service and applied to whatever playlist it holds. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** A manager read a saved playlist; called before its PLAYLIST_LOADED broadcast. */
    static void onPlaylistLoaded(Playlist loaded) {
        // A null result leaves the last loaded playlist in place, so a waiting PLAY still checks
        // against the older one and fails on a mismatched id.
        if (loaded != null) {
            lastLoadedPlaylist = loaded;
        }
        keepInStep(loaded);
    }

    /** A manager expanded the given playlist; called before its PLAYLIST_EXPANDED broadcast. */
    static void onPlaylistExpanded(Playlist source) {
        keepInStep(source);
    }

    private static void keepInStep(final Playlist playlist) {
        // Managers call from worker threads; posting to the main looper keeps adopt on the same
        // thread as all other state changes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, so if the service was destroyed meanwhile nothing is
                // changed.
                WeakReference<AudioService> ref = running;
                AudioService service = ref != null ? ref.get() : null;
                if (service != null) {
                    service.adopt(playlist);
                }
            }
        });
    }

    /**
     * Takes another copy of the playlist the service holds (isSameAs), keeping the current track
     * and the user's modes. A copy without tracks, such as the seed a manager expanded from, is
     * not taken: the screen hands over the expanded playlist itself.
     */
    private void adopt(Playlist other) {
        // Returns for no held playlist, the very same object, a different playlist or an empty
        // copy.
        if (playlist == null || playlist == other || !playlist.isSameAs(other)
                || other.size() == 0) {
            return;
        }
        // Example: the held playlist plays "b.mp3" at index 1 and the copy has it at index 2, so
        // the copy's current index becomes 2 and NEXT continues from there.
        if (currentItem != null) {
            int index = other.indexOfUri(currentItem.uri);
            if (other.isValidIndex(index)) {
                other.setCurrentIndex(index);
            }
        }
        // The user's modes and the player state move to the copy so the screens keep showing what
        // is playing.
        other.shuffleMode = playlist.shuffleMode;
        other.repeatMode = playlist.repeatMode;
        other.playerState = state;
        playlist = other;
    }

    private void onPlay(Intent intent) {
        // Without a TRACK_INDEX extra the current track is played; with no playlist that default
        // is 0.
        int current = playlist != null ? playlist.getCurrentIndex() : 0;
        // A negative index is clamped to 0, the first track.
        int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, current));
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds playlist "p1" and the intent names "p2", so the track waits
        // for p2's manager; a missing id plays from the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT), index,
                    intent.getStringExtra(EXTRA_TITLE));
            return;
        }
        // A direct play ends any earlier wait so that a late load cannot replace this track.
        cancelPendingPlaylist();
        play(index);
    }

    /** Resumes the paused track at index, leaves it when it already plays, else prepares it. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // The same track means the same index and the item last loaded; a reloaded playlist whose
        // item at that index differs counts as a new track.
        boolean sameTrack = index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem);
        // Only a paused and prepared player is resumed in place; it goes foreground again because
        // pause left the foreground.
        if (sameTrack && state == PlayerState.Paused && isPrepared()) {
            player.start();
            setState(PlayerState.Playing);
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (!sameTrack || (state != PlayerState.Playing && state != PlayerState.Preparing)) {
            prepare(index);
        }
    }

    private void prepare(int index) {
        // The old player is released before anything else, so its callbacks stop reaching the
        // listener checks below.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Example: STOP saved 42000 ms on track A; preparing A again seeks to 42000, preparing B
        // starts at 0.
        if (autoResume && !AudioItem.areSame(item, currentItem)) {
            // The kept position belongs to the track that was stopped.
            resumePosition = 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // TRACK_CHANGED goes out before the title and the Preparing state, so screens move their
        // selection first.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setNowPlayingText(item.title.length() > 0 ? item.title
                : getString(R.string.track_has_no_title));
        setState(PlayerState.Preparing);

        // A new player for every track; onPrepared, onCompletion and onError ignore any player
        // that is no longer the current one.
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnSeekCompleteListener(this);
        try {
            streaming = setSource(mp, item);
            // Stored before prepareAsync so that onPrepared, which checks mp against player,
            // accepts it.
            player = mp;
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException
                | SecurityException e) {
            // On any setup failure the half-built player is dropped and released here, since
            // releasePlayer no longer sees it.
            player = null;
            mp.release();
            fail(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    /** Sets the track's source and returns true when it is streamed from its URL. */
    private boolean setSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder "rain" and uri "a.mp3" open "rain/a.mp3"; with no folder the uri is
            // the whole asset path.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            // The descriptor is closed once the source is set; the player reads the asset through
            // its own handle.
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            return false;
        }
        // A URL track plays from the cached file when one exists, so it does not count as
        // streaming.
        String cachedPath = getCachedPath(item);
        if (cachedPath != null) {
            mp.setDataSource(cachedPath);
            return false;
        }
        mp.setDataSource(item.uri);
        return true;
    }

    /** The cached file of a URL track, when the cache service has it on storage; else null. */
    private String getCachedPath(AudioItem item) {
        if (cacheService == null || !cacheService.isCached(item.uri)) {
            return null;
        }
        String path = cacheService.getFilePath(item.uri);
        // A path the cache service still lists but whose file is gone yields null, and the track
        // streams instead.
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    private void pause() {
        // Leaving the foreground on pause lets the system stop the service while nothing plays.
        if (state == PlayerState.Playing && isPrepared()) {
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(true);
        } else if (state == PlayerState.Preparing) {
            // Nothing plays yet, so there is nothing to hold.
            stop();
        }
    }

    private void stop() {
        cancelPendingPlaylist();
        // The position must be read before releasePlayer, which discards the player.
        if (autoResume && isPrepared()) {
            resumePosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * NEXT and PREVIOUS move within the playlist by its rules (they wrap only with ALL_TRACKS).
     * NEXT on the last track does nothing; PREVIOUS on the first plays it again.
     */
    private void skip(boolean forward) {
        // An empty or missing playlist makes PREVIOUS and NEXT do nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (forward) {
            // The MANUAL advance returns false at the end without wrapping, and then the current
            // track keeps playing.
            if (playlist.next(Playlist.PlaylistAdvance.MANUAL)) {
                prepare(playlist.getCurrentIndex());
            }
        } else {
            // previous() returns nothing, so a track is always prepared, possibly the same one
            // again.
            playlist.previous();
            prepare(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // The saved offset is applied once and reset, so the next track starts at 0 unless seekTo
        // sets a new one.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
        // Foreground only while playing: paused, stopped or failed playback removes the
        // notification again.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Goes on by the playlist's repeat mode: OFF plays the next track and stops after the last,
     * ONE_TRACK plays the same track again, ALL_TRACKS wraps to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // Without a playlist there is nothing to go on to, so playback ends.
        if (playlist == null) {
            stop();
            return;
        }
        // Computed before next() moves the index. Example: 5 tracks, current index 4, ALL_TRACKS:
        // wraps is true and next() moves to 0.
        boolean wraps = playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS
                && playlist.getCurrentIndex() == playlist.size() - 1;
        // AUTOMATIC lets the playlist apply its repeat mode, so it returns false only when
        // playback should end.
        if (playlist.next(Playlist.PlaylistAdvance.AUTOMATIC)) {
            if (wraps && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Each round of a shuffled playlist gets a new order.
                playlist.shuffle();
            }
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors of a replaced player are swallowed without failing the current one.
        if (mp == player) {
            fail(getString(R.string.unable_to_play_track, nowPlayingText));
        }
        // Handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position reached, also after the seek that onPrepared makes for
        // resumePosition.
        if (mp == player) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }
    }

    /**
     * Also resets prepared and streaming when there was no player, so both always describe the
     * current player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /** Stops, then reports the message; the screens show it in place of the title. */
    private void fail(String message) {
        // ERROR is broadcast last, after the Stopped state, so a screen's error text is not
        // overwritten by the state change.
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Fires the manager's load intent and plays the track once the manager has broadcast the
     * loaded playlist.
     */
    private void requestPlaylist(String playlistId, String managerPrefix, PendingIntent loadIntent,
            int index, String title) {
        // Any earlier wait is ended and playback released, so only one load is awaited at a time.
        cancelPendingPlaylist();
        releasePlayer();
        // The service leaves the playlist it held; the loaded one takes its place.
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
            playlist = null;
        }
        currentItem = null;
        // Without a manager prefix or load intent the playlist cannot be fetched, which ends in an
        // error.
        if (managerPrefix == null || loadIntent == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // Saved for PlaylistLoadReceiver, which reads them when the manager answers.
        pendingPlaylistId = playlistId;
        pendingManagerPrefix = managerPrefix;
        pendingTrackIndex = index;
        // The manager's actions are its prefix followed by the fixed names, and they match only
        // with the DEFAULT category the managers add.
        IntentFilter filter = new IntentFilter(managerPrefix + MANAGER_PLAYLIST_LOADED);
        filter.addAction(managerPrefix + MANAGER_PLAYLIST_NOT_LOADED);
        filter.addAction(managerPrefix + MANAGER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingReceiver = new PlaylistLoadReceiver();
        broadcastManager.registerReceiver(pendingReceiver, filter);
        // The title from the intent is shown while the playlist loads, and the Preparing state
        // tells screens a track is on its way.
        setNowPlayingText(title != null ? title : "");
        setState(PlayerState.Preparing);
        // The receiver is registered before the intent is sent, so a quick answer is not missed.
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingPlaylist();
            fail(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Clearing the id is what makes a receiver that still gets a broadcast ignore it.
     */
    private void cancelPendingPlaylist() {
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private final class PlaylistLoadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The pending values are copied first because cancelPendingPlaylist below clears the
            // id.
            String playlistId = pendingPlaylistId;
            String prefix = pendingManagerPrefix;
            int index = pendingTrackIndex;
            // A broadcast that arrives after the wait was cancelled does nothing.
            if (action == null || playlistId == null) {
                return;
            }
            if (action.equals(prefix + MANAGER_PLAYLIST_LOADED)) {
                cancelPendingPlaylist();
                Playlist loaded = lastLoadedPlaylist;
                // The loaded playlist is taken only when both the static slot and the broadcast
                // name the awaited id; a load for another playlist ends in an error.
                if (loaded != null && playlistId.equals(loaded.id)
                        && playlistId.equals(intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))) {
                    setPlaylist(loaded);
                    prepare(index);
                } else {
                    fail(getString(R.string.error_no_playlist));
                }
            } else if (action.equals(prefix + MANAGER_PLAYLIST_NOT_LOADED)
                    || (action.equals(prefix + MANAGER_ERROR) && isLoadError(intent))) {
                cancelPendingPlaylist();
                fail(getString(R.string.error_no_playlist));
            }
        }

        // The manager's ERROR broadcast also reports expand and save errors; only a failed or
        // cancelled load ends the wait.
        private boolean isLoadError(Intent intent) {
            String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
            return PlaylistStatus.ERROR_LOADING.name().equals(status)
                    || PlaylistStatus.CANCELLED_LOADING.name().equals(status);
        }
    }

    /**
     * Every state change is mirrored into the held playlist and announced.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The state goes out by enum name, which receivers turn back with valueOf; the player type
        // is always the ordinal of PlayerMode.STREAM.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerMode.STREAM.ordinal()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        // Added to every broadcast so the screens' filters, which list CATEGORY_DEFAULT, match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the current title on the channel created in onCreate; it is rebuilt each time playback
     * starts or resumes.
     */
    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .build();
    }

}

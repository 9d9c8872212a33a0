/*
 * Drives one real AudioService instance from the playlist screens, with every track faked as three
 * seconds long. pump is the engine: it idles the main looper and routes each started service
 * intent, sending the player's to onStartCommand, running the playlist managers synchronously and
 * keeping all others in ignored. Every test opens a screen through open, acts on it with tapRow,
 * click or menu items, and moves time on with elapse, which also pumps. State shared between steps
 * lives in the fields: the service, the start id counter, the ignored intents and the controller
 * of the last screen opened.
 */
package daldetra.chariya.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService, driven from the playlist screens as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Three seconds, so the total time reads "0:03", and one elapse of TRACK_MS ends a track.
     */
    private static final int TRACK_MS = 3000;

    private Application app;
    private AudioService service;
    /**
     * Incremented before each onStartCommand so every delivery has a distinct start id, as it
     * would on a device.
     */
    private int startId;
    // Intents for services other than the player and the playlist managers.
    private final List<Intent> ignored = new ArrayList<>();
    /**
     * The controller of the screen open called last, for tests that recreate, pause or stop it.
     */
    private ActivityController<?> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device reports every track as 3 s long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(TRACK_MS, 0));
        // The cache is not part of these jobs; its service does not bind.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // The managers' current playlists are static and outlive a test, so each is cleared to
        // stop one test's playlist from reaching the next.
        Audio115293_PlaylistManager.setCurrentPlaylist(null);
        Audio115295_PlaylistManager.setCurrentPlaylist(null);
        Audio115373_PlaylistManager.setCurrentPlaylist(null);
        Audio115375_PlaylistManager.setCurrentPlaylist(null);
        // One service instance serves the whole test: every bind to its component gets this
        // binder, and pump sends every start intent for it to this same object.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class),
                service.onBind(new Intent(service.getPlayAction())));
    }

    // ---- jobs on the screens ----

    @Test
    public void tapRowPlaysAndShowsTitle() {
        Activity screen = open(Audio115375.class);
        // Row 1 of this screen is its second track, "High bell".
        tapRow(screen, 1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("High bell", service.getNowPlayingText());
        assertEquals("High bell", title(screen));
        // The playing row's title carries a leading U+25B6 play sign and a space.
        assertEquals("\u25B6 High bell", rowTitle(screen, 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The foreground notification shows the same title as the screen.
        assertEquals("High bell", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText());
    }

    @Test
    public void playThenPauseBlinksTheTime() {
        Activity screen = open(Audio115293.class);
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("A tone", title(screen));
        click(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The visibility is recorded first, so the check works whichever phase of the blink the
        // time is in.
        int first = time.getVisibility();
        elapse(Blinker.INTERVAL_MS);
        assertTrue("the time blinks", time.getVisibility() != first);
        click(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        // Resuming playback stops the blinking and leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenu() {
        Activity screen = open(Audio115373.class);
        tapRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The Stop item reaches the player through a service intent, so the queue is pumped before
        // the state is read.
        pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("", title(screen));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThePlayerOrTheSelection() {
        Activity screen = open(Audio115295.class);
        tapRow(screen, 0);
        // Next moves from index 0 to "Middle tone" and playback continues; Prev then returns to
        // index 0, "Low tone".
        click(screen, R.id.next);
        assertEquals("Middle tone", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        click(screen, R.id.prev);
        assertEquals("Low tone", title(screen));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // While another screen's playlist plays, the buttons only move this screen's selection.
        Activity other = open(Audio115375.class);
        tapRow(other, 0);
        Playlist own = service.getPlaylist();
        Activity again = open(Audio115295.class);
        click(again, R.id.next);
        // Compared by identity: Next on this screen left the service's playlist object untouched.
        assertTrue(own == service.getPlaylist());
        assertEquals("Low bell", service.getNowPlayingText());
        // The selection shows as the row's activated state, here on position 0 of the screen
        // reopened after another screen's track started.
        assertTrue(((View) rowTitleView(again, 0).getParent()).isActivated());
    }

    @Test
    public void seekBarSeeksAndTimesFollow() {
        Activity screen = open(Audio115373.class);
        tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track's length in milliseconds.
        assertEquals(TRACK_MS, bar.getMax());
        assertEquals("0:03", text(screen, R.id.time_total));
        elapse(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        // fromUser is true, as if the user had dragged the thumb to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        pump();
        assertEquals("0:02", text(screen, R.id.time_current));
        // A 50 ms tolerance allows for time passing between the seek and the read.
        assertEquals(2000, service.getPosition(), 50);
        assertEquals(2000, bar.getProgress(), 50);
    }

    @Test
    public void repeatOneTrackPlaysItAgain() {
        Activity screen = open(Audio115373.class);
        // A single click on the repeat indicator selects ONE_TRACK.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(screen, 1);
        // The track ends at 3000 ms and restarts from 0, so after another 500 ms the position is
        // exactly 500 while the same title stays.
        elapse(TRACK_MS + 500);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Second chime", title(screen));
        assertEquals(500, service.getPosition());
    }

    @Test
    public void repeatAllTracksWrapsToTheFirst() {
        Activity screen = open(Audio115375.class);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tapRow(screen, 1);
        // Row 1 is this screen's last track, so its end wraps round to index 0, "Low bell".
        elapse(TRACK_MS);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Low bell", title(screen));
        // The repeat mode is stored under REPEAT_MODE as the enum's name.
        assertEquals("REPEAT_MODE", "ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleReordersOnceAndIsSaved() {
        Activity screen = open(Audio115293.class);
        tapRow(screen, 1);
        Playlist playlist = service.getPlaylist();
        click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // Compared by identity: shuffling reorders the existing playlist rather than replacing it.
        assertTrue(playlist == service.getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The playing track leads the new order, the others follow it.
        assertEquals("C tone", playlist.getItem(0).title);
        assertEquals(0, playlist.getCurrentIndex());
        // The rows show the new order at once.
        assertEquals("\u25B6 C tone", rowTitle(screen, 0));
        // Shuffling keeps all three tracks; it changes only their order.
        assertEquals(3, playlist.size());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void autoPlayTrackPlaysOnOpening() {
        // A fixed playlist plays once the service connects, an expandable one once it arrives.
        Activity fixed = open(Audio115375.class,
                new Intent(app, Audio115375.class).putExtra("AutoPlayTrack", 1));
        assertEquals("High bell", title(fixed));
        click(fixed, R.id.pause);
        // Paused first, so the Playing state asserted next can only come from the second screen's
        // autoplay.
        Activity expandable = open(Audio115373.class,
                new Intent(app, Audio115373.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Third chime", title(expandable));
        // Stopped, then turned: the launching track does not play again.
        shadowOf(expandable).clickMenuItem(R.id.stop);
        // Recreation re-runs creation with the same intent, extra included, so the Stopped result
        // shows the extra is not acted on a second time.
        controller.recreate();
        pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void playOnceCachedLoadsThePlaylistAndPlays() throws Exception {
        // Another screen's playlist is already playing, so the assertions on the id and title show
        // the saved playlist took its place.
        tapRow(open(Audio115375.class), 0);
        // The saved playlist names a track on the test's own server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            playOnceCached(server);
        } finally {
            // Stopped with no delay and in finally, so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    private void playOnceCached(HttpServer server) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.ogg";
        // The id's part before the slash, "Audio115293", becomes the folder, and the single item
        // is of type url pointing at the local server.
        writeSavedPlaylist("Audio115293_playlist.json", "Audio115293/playlist_0", url);
        Activity screen = open(Audio115293.class);
        // Group 11 = play once cached; without a bound cache service it starts the download.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(11);
        screen.onContextItemSelected(item);
        pump();
        // The newest ignored intent carries a PendingIntent in the AUTOPLAY_INTENT extra; sending
        // it stands in for the download finishing.
        PendingIntent whenCached = (PendingIntent) ignored.get(ignored.size() - 1)
                .getParcelableExtra("daldetra.chariya.offline.extra.AUTOPLAY_INTENT");
        whenCached.send();
        pump();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Audio115293/playlist_0", service.getPlaylist().id);
        assertEquals("Remote tone", service.getNowPlayingText());
        // A url item is played by streaming rather than from a local file.
        assertTrue(service.isStreaming());
    }

    @Test
    public void refreshWhilePlayingKeepsTheServiceInStep() {
        Activity screen = open(Audio115293.class);
        tapRow(screen, 1);
        // Refresh; the manager expands, and the screen is left before its broadcast arrives.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Only the manager's intent is run, with no pump, so what it posts stays queued on the
        // main looper until after the screen is paused and stopped.
        deliver(shadowOf(app).getNextStartedService());
        controller.pause().stop();
        pump();
        // After the pump the service holds the expanded three-track playlist and still stands on
        // index 1.
        assertEquals(3, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The end of track 1 moves the service on to index 2, "E tone", which shows it follows the
        // refreshed list.
        elapse(TRACK_MS);
        assertEquals("E tone", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
    }

    // ---- rules ----

    @Test
    public void endOfListWithRepeatOffStops() {
        Activity screen = open(Audio115375.class);
        tapRow(screen, 0);
        // The end of the first track moves on to "High bell"; the end of that last track, with
        // repeat off, stops the player and leaves the index at 1.
        elapse(TRACK_MS);
        assertEquals("High bell", service.getNowPlayingText());
        elapse(TRACK_MS);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void invalidIndexReportsError() {
        Activity screen = open(Audio115375.class);
        tapRow(screen, 0);
        // Index 5 is past the end of the two-track playlist.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("daldetra.chariya.offline.extra.TRACK_INDEX", 5));
        pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals(app.getString(R.string.error_no_playlist), title(screen));
    }

    @Test
    public void playerErrorReportsError() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(TRACK_MS, 0);
            // The fake player reports MEDIA_ERROR_UNKNOWN 1000 ms into the track.
            info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        Activity screen = open(Audio115293.class);
        tapRow(screen, 2);
        elapse(1000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // The error message names the failing track, "E tone", row 2 of this screen.
        assertEquals(app.getString(R.string.unable_to_play_track, "E tone"), title(screen));
    }

    // ---- helpers ----

    private <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app, screen));
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the activity through creation, start and resume before the queue is pumped.
        ActivityController<T> built = Robolectric.buildActivity(screen, intent).setup();
        controller = built;
        pump();
        return built.get();
    }

    /** Runs the main looper and hands every started service intent to its service. */
    private void pump() {
        // Capped at 100 rounds so intents that keep starting one another cannot loop forever; each
        // round idles the looper, then handles a single intent.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Sent straight to the one bound instance with flags 0, so service state persists
            // across deliveries.
            service.onStartCommand(intent, 0, ++startId);
        } else if (name.endsWith("_PlaylistManager")) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> type =
                        (Class<? extends IntentService>) Class.forName(name);
                IntentServiceController<? extends IntentService> controller =
                        Robolectric.buildIntentService(type, intent).create();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(controller.get(), intent);
                // Destroyed without the controller, which would idle the main looper.
                controller.get().onDestroy();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else {
            // Kept rather than run, so a test can read them afterwards, as playOnceCached does
            // with the cache service's intent.
            ignored.add(intent);
        }
    }

    private void tapRow(Activity screen, int index) {
        // Called for its layout pass, without which findViewHolderForAdapterPosition would find no
        // holder.
        rowTitleView(screen, index);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        pump();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private static String title(Activity screen) {
        return text(screen, R.id.track_title);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private TextView rowTitleView(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Zero specs are UNSPECIFIED, so the list measures its full content before it is laid out
        // at 1000 by 2000.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return (TextView) list.findViewHolderForAdapterPosition(index).itemView
                .findViewById(R.id.audio_row_title);
    }

    private String rowTitle(Activity screen, int index) {
        return rowTitleView(screen, index).getText().toString();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this file holds the saved repeat and shuffle modes.
        return app.getSharedPreferences("daldetra.chariya.offline.AudioActivity", 0);
    }

    private void writeSavedPlaylist(String file, String id, String url) throws Exception {
        // Built by plain concatenation with no escaping, so id and url must not contain quotes; an
        // id without a slash makes indexOf return -1 and substring throw.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + id
                + "\",\"folder\":\"" + id.substring(0, id.indexOf('/')) + "\",\"items\":["
                + "{\"uri\":\"" + url + "\",\"title\":\"Remote tone\",\"type\":\"url\"}]}";
        // Written privately to the app's files directory under the name the screen's saved
        // playlist is loaded from, as playOnceCached relies on.
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private void elapse(long ms) {
        // idleFor moves the main looper's clock on and runs every task that falls due, such as a
        // track ending; pump then delivers the service intents those tasks start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }
}

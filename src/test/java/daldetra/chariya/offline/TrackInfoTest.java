/*
 * Checks the track-info dialog that the context menu opens on four screens, with details from
 * asset tags, URL tags and a SHOUTCAST status page. Each test saves or builds a playlist, opens a
 * screen and picks the menu entry, then reads the dialog's sections. A local HTTP server serves
 * the status page; its status code and body are fields that tests change between requests.
 * Background tasks run inline by default, so their results only wait for the main looper to idle.
 * One test queues the tasks instead, to recreate the screen while a fetch is still pending.
 */
package daldetra.chariya.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The context menu's track info (group 6) on the four screens, for each source of details. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected multi-line texts join their lines with this platform separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts hits on the status page, so tests can tell how often the screen asked again and when
     * it reused a stored answer.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads these, while the test thread changes them
     * between menu picks.
     */
    private volatile int statusCode = 200;
    private volatile String statusPage = "";

    @Before
    public void setUp() {
        // A task's background part runs when it is started; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screens bind the player and the cache service.
        Intent player = new Intent("daldetra.chariya.offline.audio.action.START", null, app,
                AudioService.class);
        // Registers the binder of a created service for each intent, so the screens' bindService
        // calls connect without a real service start.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(),
                Robolectric.buildService(AudioService.class, player).create().get().onBind(player));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        // A device tells assets apart by their place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Only tests that called startServer have a server; stop(0) ends it without waiting
            // for exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void assetTagsShown() throws Exception {
        // The key comes from the asset's start offset, so the tags below apply to this packaged
        // file whatever descriptor the screen opens.
        DataSource bell = assetSource("Audio115375/bell_a.ogg");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Band");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(bell, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Audio115375 is built without open(), so its playlist and entry 0 come from the screen
        // itself; the title and description asserted below are not among the tags added here.
        Audio115375 screen = Robolectric.buildActivity(Audio115375.class).setup().get();
        trackInfo(screen, 0);

        Dialog dialog = infoDialog();
        assertEquals("Low bell", text(dialog, R.id.title_text));
        assertEquals("Bell Band", text(dialog, R.id.artist_text));
        assertEquals("Bells", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        // An asset has no status page, so that section stays hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A low bell.", text(dialog, R.id.description_text));
    }

    @Test
    public void urlTagsShown() throws Exception {
        String url = startServer() + "/song.ogg";
        // Tags are keyed by the full URL string, so the shadow retriever answers without fetching
        // the file; the server only supplies a reachable host.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Choir");

        Activity screen = open(Audio115373.class, item(url, "A song", AudioItem.TrackType.URL)).get();
        trackInfo(screen, 0);

        // Audio115373 prefers the file's own title.
        Dialog dialog = infoDialog();
        assertEquals("Tagged song", text(dialog, R.id.title_text));
        assertEquals("Chime Choir", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("About A song", text(dialog, R.id.description_text));
    }

    @Test
    public void shoutcastStatusShown() throws Exception {
        // Traced through the assertions below: 12 current listeners, 1 online, 40 peak, 100 max,
        // 30 unique, 128 kbps, then the song title, whose &amp; is decoded to &.
        statusPage = "<html><body>12,1,40,100,30,128,Night Show - Owls &amp; Co</body></html>";
        String stream = startServer() + "/stream";

        Activity screen = open(Audio115295.class, item(stream, "Radio", AudioItem.TrackType.SHOUTCAST)).get();
        trackInfo(screen, 0);

        Dialog dialog = infoDialog();
        // The title section is the station name, a blank line, then the song.
        assertEquals("Radio" + NL + NL + "Night Show - Owls & Co", text(dialog, R.id.title_text));
        assertEquals("Status: online" + NL + "Current listeners: 12 (30 unique)" + NL
                + "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("About Radio", text(dialog, R.id.description_text));
        // One request in all: opening the screen and picking track info fetched the status page
        // only once.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void failingStatusUrlNotAskedTwice() throws Exception {
        String stream = startServer() + "/stream";
        Activity screen = open(Audio115373.class, item(stream, "Radio", AudioItem.TrackType.SHOUTCAST)).get();

        // A busy server (an HTTP error) may answer later, so it is asked again.
        statusCode = 503;
        trackInfo(screen, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        trackInfo(screen, 0);
        assertEquals(2, statusRequests.get());

        // An answer that is no status page is not asked for again.
        statusCode = 200;
        statusPage = "ICY 200 OK";
        // Cleared so that the toast from the 503 round cannot pass the next check.
        ShadowToast.reset();
        trackInfo(screen, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // Cleared so that infoDialog sees only the dialog from this last pick.
        ShadowDialog.reset();
        trackInfo(screen, 0);
        // Still three: the fourth pick reused the page it could not read, so it shows the basic
        // info without asking the server.
        assertEquals(3, statusRequests.get());
        Dialog dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void emptySongTitleShowsStationAlone() throws Exception {
        // The trailing comma leaves an empty song field, so the title is the station alone; the 0
        // in the second field shows as offline.
        statusPage = "5,0,10,50,5,64,";
        String stream = startServer() + "/stream";
        Activity screen = open(Audio115293.class, item(stream, "Radio", AudioItem.TrackType.SHOUTCAST)).get();
        trackInfo(screen, 0);

        Dialog dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Status: offline" + NL));
    }

    @Test
    public void assetThatCannotBeReadShowsBasicInfo() throws Exception {
        // Missing from the assets, the file cannot be opened: Audio115293 shows the basic info
        // itself, Audio115295 through its $18.
        for (Class<? extends Activity> screenClass : Arrays.asList(Audio115293.class, Audio115295.class)) {
            // The file name is not in the assets, so only the item's own title and description can
            // appear.
            Activity screen = open(screenClass, item("missing.ogg", "Lost", AudioItem.TrackType.ASSET)).get();
            trackInfo(screen, 0);
            Dialog dialog = infoDialog();
            assertEquals("Lost", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.artist_text));
            assertEquals("About Lost", text(dialog, R.id.description_text));
        }

        // Opened, but the reader fails on it.
        ShadowMediaMetadataRetriever.addException(assetSource("Audio115375/bell_b.ogg"),
                new IllegalArgumentException("not audio"));
        Audio115375 fixed = Robolectric.buildActivity(Audio115375.class).setup().get();
        trackInfo(fixed, 1);
        Dialog dialog = infoDialog();
        assertEquals("High bell", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A higher bell.", text(dialog, R.id.description_text));
    }

    @Test
    public void statusPageParsing() {
        // Tags are matched in any case, the title keeps its comma because it is everything after
        // the sixth field, and the numeric entity &#38; becomes &.
        ShoutcastInfo info = ShoutcastInfo.parse("<HTML><BODY>1,1,2,3,4,96,A, B &#38; C</BODY></HTML>");
        assertEquals(96, info.bitrate);
        assertEquals("A, B & C", info.getSongTitle());
        // Six fields with no seventh still parse, with an empty title.
        assertEquals("", ShoutcastInfo.parse("1,1,2,3,4,96").getSongTitle());
        // Short, not numbers, or no page at all.
        assertNull(ShoutcastInfo.parse("<body>1,1,2,3,4</body>"));
        assertNull(ShoutcastInfo.parse("<body>1,1,two,3,4,96,Song</body>"));
        assertNull(ShoutcastInfo.parse("<html><body></body></html>"));
    }

    @Test
    public void rotationKeepsTheFetchAndTheDialog() throws Exception {
        DataSource chime = assetSource("Audio115373/chime_a.ogg");
        ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Choir");
        ActivityController<Audio115373> controller =
                open(Audio115373.class, item("chime_a.ogg", "Chime", AudioItem.TrackType.ASSET));
        List<Runnable> queued = new ArrayList<>();
        // From here, tasks wait in this list, so the fetch is still pending when the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        trackInfo(controller.get(), 0);

        // Turned while fetching, before the new screen has its playlist back. Robolectric's
        // managed dialogs do not outlive recreate(), so the one that was showing is shown again
        // here, as the platform does.
        controller.recreate();
        controller.get().showDialog(3);
        // Runs a copy, since a task run here may add to the list while it is walked.
        for (Runnable r : new ArrayList<>(queued)) {
            r.run();
        }
        idle();
        Dialog dialog = infoDialog();
        // The result must land on the new screen, not on the destroyed one that started the fetch.
        assertSame(controller.get(), owner(dialog));
        assertEquals("Chime Choir", text(dialog, R.id.artist_text));

        // Turned while the dialog shows.
        controller.recreate();
        // Dialog 2 is shown again as after a platform restore; its title and artist must come from
        // details kept across recreate().
        controller.get().showDialog(2);
        dialog = infoDialog();
        assertSame(controller.get(), owner(dialog));
        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Chime Choir", text(dialog, R.id.artist_text));
    }

    private String startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the returned base URL carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // The status and body are read on each request, so a test's later changes apply to the
            // next fetch.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // An empty page gives length 0, which HttpServer sends chunked; closing the stream
            // ends the body either way.
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static AudioItem item(String uri, String title, AudioItem.TrackType type) {
        // The description is "About " plus the title, which the tests expect when no tags replace
        // it.
        return new AudioItem(uri, title, "About " + title, null, null, null, type);
    }

    /** Saves the expandable screen's playlist, opens the screen and lets its manager load it. */
    private <T extends Activity> ActivityController<T> open(Class<T> screenClass, AudioItem... items)
            throws Exception {
        // The screen's simple name keys both the saved file and the playlist name that its manager
        // loads.
        String name = screenClass.getSimpleName();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = name + "/playlist_0";
        Collections.addAll(builder.items, items);
        new Playlist.PlaylistLoader(builder.build()).save(app, name + "_playlist.json");
        ActivityController<T> screen = Robolectric.buildActivity(screenClass).setup();
        Intent intent;
        // Drains every service the screen started; only its playlist manager is run, and the rest
        // are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().endsWith(name + "_PlaylistManager")) {
                Class<?> manager = Class.forName(intent.getComponent().getClassName());
                Object service = Robolectric.buildIntentService(
                        manager.asSubclass(android.app.IntentService.class), intent).create().get();
                // The manager's onHandleIntent is called directly by reflection, since the shadow
                // never runs intent services on its own.
                Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                // Lets the manager's posted results reach the screen before the next started
                // service is taken.
                idle();
            }
        }
        return screen;
    }

    private DataSource assetSource(String path) throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        // Only the start offset is needed for the key, so the descriptor is closed at once.
        afd.close();
        return DataSource.toDataSource("asset@" + afd.getStartOffset());
    }

    private static void trackInfo(Activity screen, int index) {
        // The item id picks the playlist entry; group 6 selects track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Idling delivers the task results and shows the dialog or toast before the test checks.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing and have the info layout; an unchecked cast or stale
        // dialog would fail here.
        assertTrue(dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        // A ProgressDialog still shown means the fetch has not finished, so it fails here too.
        assertFalse(dialog instanceof android.app.ProgressDialog);
        return dialog;
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity)) {
            // Unwraps context wrappers until an Activity; a base context that is neither would
            // throw ClassCastException and fail the test.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The text of a section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Anything but VISIBLE, GONE or INVISIBLE alike, counts as hidden; an id missing from the
        // layout throws instead.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}

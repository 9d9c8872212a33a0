/*
 * Drives the app's four playlist screens under Robolectric and checks how each screen's playlist
 * manager loads, expands, saves and cancels the playlist file it keeps in the app's private files.
 * Screens are opened through open, then runManagers takes the intents they started and runs each
 * manager's onHandleIntent on the test thread, idling the main looper so bindings, broadcasts and
 * follow-up requests get through. The rule tests skip the screens: they build LOAD, SAVE, EXPAND
 * and CANCEL intents by hand and catch the managers' local broadcasts with listen. Every
 * controller and receiver is kept in a list so closeScreens can tear it down after each test.
 */
package daldetra.chariya.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The four screens' playlists through their own managers, then the rules these rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Package prefix shared by the screen classes and their manager actions; Class.forName and
     * expandIntent build names from it, for example PKG + "Audio115293_PlaylistManager".
     */
    private static final String PKG = "daldetra.chariya.offline.";
    /**
     * Extras are named under one common PlaylistManager key prefix for all four managers, unlike
     * the actions, whose prefix names the screen.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used both as a max age and as the offset that makes a file two days
     * old or one day in the future.
     */
    private static final long DAY = 86400000L;

    /**
     * Every controller that open builds, so closeScreens can destroy the ones a test left alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Receivers registered by listen, unregistered after each test so they stop collecting into
     * the lists of a finished test.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    /**
     * The player service the screens bind to; tests compare its playlist with the manager's
     * current one.
     */
    private AudioService audio;

    /** The screens bind the player and the cache service as on a device. */
    @Before
    public void bindServices() {
        // Both services are created once per test and their binders registered with the shadow
        // application, so a screen's bindService connects to these instances; the cache service is
        // matched by its intent as well as its component.
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audio.onBind(new Intent()));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), AudioCacheService.class),
                new ComponentName(app(), AudioCacheService.class), cache.onBind(new Intent()));
    }

    /**
     * Runs the lifecycle down for screens still alive, so their stop and destroy work happens
     * inside this test; screens a test already destroyed are skipped.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        }
        // Delivers whatever the teardown posted to the main looper before the next test starts.
        idle();
    }

    // ---- jobs

    @Test
    public void fixedScreenShowsItsTracks() throws Exception {
        // Audio115375 lists its tracks straight after setup and has no refresh item; running
        // whatever services it started leaves no Audio115375_playlist.json behind.
        ActivityController<Audio115375> screen = open(Audio115375.class);
        assertEquals(Arrays.asList("Low bell", "High bell"), shownTitles(screen.get()));
        assertNull(refreshItem(screen.get()));
        runManagers();
        assertFalse(app().getFileStreamPath("Audio115375_playlist.json").exists());
    }

    @Test
    public void expandableScreenWithoutSavedFileExpandsShowsAndSaves() throws Exception {
        // With no saved file, the manager run expands the screen's resource arrays, and the result
        // must reach the list, the player and the file.
        ActivityController<Audio115293> screen = open(Audio115293.class);
        runManagers();
        assertEquals(Arrays.asList("A tone", "C tone", "E tone"), shownTitles(screen.get()));
        // isSameContent compares the player's copy with the manager's static current playlist, so
        // both sides must hold the same tracks.
        assertTrue(audio.getPlaylist().isSameContent(Audio115293_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio115293_PlaylistManager.readStatus(app()));
        // The saved id and name are both "<folder>/playlist_0", and each item keeps the bare asset
        // file name with type "asset".
        JSONObject saved = savedJson("Audio115293_playlist.json");
        assertEquals("Audio115293/playlist_0", saved.getString("id"));
        assertEquals("Audio115293/playlist_0", saved.getString("name"));
        assertEquals("Audio115293", saved.getString("folder"));
        JSONObject first = saved.getJSONArray("items").getJSONObject(0);
        assertEquals("tone_a.ogg", first.getString("uri"));
        assertEquals("asset", first.getString("type"));
        // The timestamp must be this save's, within a minute of now, not a value carried over from
        // elsewhere.
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
    }

    @Test
    public void secondOpenLoadsTheSavedFile() throws Exception {
        // The first session only creates the file; the run after destroy lets any request the
        // destroy started finish before the file is edited.
        ActivityController<Audio115295> first = open(Audio115295.class);
        runManagers();
        first.pause().stop().destroy();
        runManagers();
        // What a later session finds: the file as saved, with one title changed.
        JSONObject saved = savedJson("Audio115295_playlist.json");
        JSONObject item = saved.getJSONArray("items").getJSONObject(1);
        // Tags the expanded item lacks are added, and currentIndex is moved to 1, to see which
        // fields a later load keeps.
        item.put("title", "Kept title").put("album", "Album").put("year", "1999");
        write("Audio115295_playlist.json", saved.put("currentIndex", 1).toString());

        // The same screen opened anew loads the fresh file rather than expanding, so the edited
        // title shows while the description, which the edit left alone, comes from the file.
        ActivityController<Audio115295> second = open(Audio115295.class);
        runManagers();
        assertEquals(Arrays.asList("Low tone", "Kept title"), shownTitles(second.get()));
        AudioItem loaded = Audio115295_PlaylistManager.getCurrentPlaylist().getItem(1);
        assertEquals("evening_b.ogg", loaded.uri);
        assertEquals("A middle evening tone.", loaded.description);
        assertEquals("Album", loaded.album);
        assertEquals("1999", loaded.year);
        assertEquals(AudioItem.TrackType.ASSET, loaded.type);
        // The loaded current index reaches the manager's playlist, and the edited title reaches
        // the player's copy too.
        assertEquals(1, Audio115295_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
        assertEquals("Kept title", audio.getPlaylist().getItem(1).title);
        // The screen saves what it loaded; the file keeps the item's tags.
        assertEquals("1999", savedJson("Audio115295_playlist.json").getJSONArray("items")
                .getJSONObject(1).getString("year"));
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAgain() throws Exception {
        // Two files that must both be rejected: one stamped two days ago, which the screen treats
        // as stale, and one that cannot be parsed.
        String[] contents = {playlistJson(System.currentTimeMillis() - 2 * DAY, "Old title"), "{not json"};
        // Each round opens, checks and destroys its own screen, then runs the managers so the
        // destroy's work finishes before the next file is written.
        for (String content : contents) {
            write("Audio115373_playlist.json", content);
            ActivityController<Audio115373> screen = open(Audio115373.class);
            runManagers();
            assertEquals(Arrays.asList("First chime", "Second chime", "Third chime"),
                    shownTitles(screen.get()));
            JSONObject saved = savedJson("Audio115373_playlist.json");
            // A fresh timestamp shows the file was rewritten by expansion and not left as the test
            // wrote it.
            assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);
            screen.pause().stop().destroy();
            runManagers();
        }
        // A file that parses but holds a track without uri fails as a truncated one does.
        write("Audio115373_playlist.json", "{\"items\":[{\"title\":\"No uri\"}]}");
        String prefix = Audio115373_PlaylistManager.getActionPrefix();
        List<Intent> results = listen(prefix);
        // Sent straight to the manager with max age 0, which accepts any age, so the missing uri
        // is the only thing that can fail this load.
        handle(Audio115373_PlaylistManager.class, loadIntent(prefix, "Audio115373_playlist.json", 0));
        assertEquals("ERROR_LOADING", last(results).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void leavingSavesAndComingBackReloads() throws Exception {
        // The file is blanked to "{}" while the screen is open, so finding the tracks in it after
        // stop shows the stop itself saved them.
        ActivityController<Audio115373> screen = open(Audio115373.class);
        runManagers();
        write("Audio115373_playlist.json", "{}");
        screen.pause().stop();
        runManagers();
        assertEquals("chime_a.ogg", savedJson("Audio115373_playlist.json")
                .getJSONArray("items").getJSONObject(0).getString("uri"));
        // A file rewritten while the screen is stopped; restart must load it again and show only
        // its one "Reloaded" track instead of the three already in memory.
        write("Audio115373_playlist.json", playlistJson(System.currentTimeMillis(), "Reloaded"));
        screen.restart().resume();
        runManagers();
        assertEquals(Arrays.asList("Reloaded"), shownTitles(screen.get()));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        // A fresh file that would load and no current playlist, so only the cancel can explain the
        // outcome.
        write("Audio115293_playlist.json", playlistJson(System.currentTimeMillis(), "Fresh"));
        Audio115293_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> results = listen(Audio115293_PlaylistManager.getPrefix());
        Intent load = Audio115293_PlaylistManager.loadIntent(app(), "Audio115293_playlist.json");
        // The CANCEL reaches the service before onHandleIntent, so the load must end with a single
        // ERROR broadcast and leave the current playlist null.
        handleAfterCancel(Audio115293_PlaylistManager.class, Audio115293_PlaylistManager.getPrefix(), load);
        assertEquals(1, results.size());
        assertTrue(results.get(0).getAction().endsWith("broadcast.ERROR"));
        assertEquals("CANCELLED_LOADING", results.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio115293_PlaylistManager.getCurrentPlaylist());

        // Expansion needs a current playlist to copy from; the cancelled run must neither finish
        // nor write x.json.
        Audio115375_PlaylistManager.setCurrentPlaylist(source("Audio115375/playlist_3"));
        String prefix = Audio115375_PlaylistManager.getActionPrefix();
        results = listen(prefix);
        handleAfterCancel(Audio115375_PlaylistManager.class, prefix, expandIntent("Audio115375", "x.json"));
        // The cancel is reported, then ERROR_EXPANDING, on which the screens stop the spinner.
        assertEquals(2, results.size());
        assertEquals("CANCELLED_EXPANDING", results.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", results.get(1).getStringExtra(EXTRA + "STATUS"));
        // The stored status stays at ERROR_EXPANDING, which readStatus reports afterwards.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio115375_PlaylistManager.readStatus(app()));
        assertFalse(app().getFileStreamPath("x.json").exists());
    }

    @Test
    public void refreshShowsASpinnerUntilExpanded() throws Exception {
        ActivityController<Audio115373> screen = open(Audio115373.class);
        runManagers();
        // Blanking the file shows that the refresh's expansion rewrote it with all three tracks.
        write("Audio115373_playlist.json", "{}");
        MenuItem refresh = refreshItem(screen.get());
        // Selecting refresh expands the item's action view, the spinner, which stays expanded
        // until runManagers lets the expansion finish.
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        runManagers();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, shownTitles(screen.get()).size());
        assertEquals(3, savedJson("Audio115373_playlist.json").getJSONArray("items").length());
    }

    // ---- rules

    @Test
    public void ageLimitZeroAcceptsAnyAgeAndANegativeAgeIsStale() throws Exception {
        // Audio115293's manager words the age test otherwise than the other three do.
        Intent[] anyAge = {Audio115293_PlaylistManager.loadIntent(app(), "p.json"),
                Audio115375_PlaylistManager.createLoadIntent(app(), "p.json")};
        // Each manager's own load intent, held as zero, must load files of any age, while an
        // explicit one-day limit rejects a file from the future.
        for (Intent zero : anyAge) {
            // The intent's component names the manager, and removing "action.LOAD" from its action
            // leaves the prefix its broadcasts use.
            Class<?> manager = Class.forName(zero.getComponent().getClassName());
            String prefix = zero.getAction().replace("action.LOAD", "");
            List<Intent> results = listen(prefix);
            // A timestamp one day ahead gives now minus timestamp = -86400000 ms; against a DAY
            // limit this negative age is reported as STALE, not as fresh.
            write("p.json", playlistJson(System.currentTimeMillis() + DAY, "Future"));
            handle(manager, loadIntent(prefix, "p.json", DAY));
            assertTrue(results.get(0).getAction().endsWith("PLAYLIST_NOT_LOADED"));
            assertEquals("STALE", results.get(0).getStringExtra(EXTRA + "STATUS"));
            // With the zero limit the same future file loads, and so does one stamped 1000 ms
            // after the epoch; results grow to indexes 1 and 2 because each round listens into a
            // new list.
            handle(manager, zero);
            assertTrue(results.get(1).getAction().endsWith("PLAYLIST_LOADED"));
            write("p.json", playlistJson(1000L, "Ancient"));
            handle(manager, zero);
            assertTrue(results.get(2).getAction().endsWith("PLAYLIST_LOADED"));
        }
    }

    @Test
    public void nullOrEmptyFilenameFailsButEmptyOnlyTurnsOffSavingAfterExpanding() throws Exception {
        // Both null and "" must fail LOAD and SAVE with their own error status; a current playlist
        // is set before SAVE so only the filename can fail it.
        String prefix = Audio115295_PlaylistManager.getActionPrefix();
        List<Intent> results = listen(prefix);
        for (String filename : new String[]{null, ""}) {
            handle(Audio115295_PlaylistManager.class, loadIntent(prefix, filename, DAY));
            assertEquals("ERROR_LOADING", last(results).getStringExtra(EXTRA + "STATUS"));
            Audio115295_PlaylistManager.setCurrentPlaylist(source("Audio115295/playlist_0"));
            handle(Audio115295_PlaylistManager.class,
                    new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", filename));
            assertEquals("ERROR_SAVING", last(results).getStringExtra(EXTRA + "STATUS"));
        }
        // Expanding with "" still succeeds with PLAYLIST_EXPANDED and leaves the status EXPANDED
        // rather than SAVED, so the empty name only skips the save.
        handle(Audio115295_PlaylistManager.class, expandIntent("Audio115295", ""));
        assertTrue(last(results).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.EXPANDED, Audio115295_PlaylistManager.readStatus(app()));
        // With a null filename the save requested after expanding fails instead, and ERROR_SAVING
        // is the last broadcast.
        handle(Audio115295_PlaylistManager.class, expandIntent("Audio115295", null));
        assertEquals("ERROR_SAVING", last(results).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnErrorThatStopsTheSpinner() throws Exception {
        // Refresh is selected first, then the current playlist is cleared before the managers run,
        // so the EXPAND the screen queued finds nothing to copy.
        ActivityController<Audio115293> screen = open(Audio115293.class);
        runManagers();
        MenuItem refresh = refreshItem(screen.get());
        screen.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Audio115293_PlaylistManager.setCurrentPlaylist(null);
        // Listening starts only now, so last(results) is the outcome of that EXPAND and not of the
        // screen's earlier load.
        List<Intent> results = listen(Audio115293_PlaylistManager.getPrefix());
        runManagers();
        assertEquals("ERROR_EXPANDING", last(results).getStringExtra(EXTRA + "STATUS"));
        assertFalse(refresh.isActionViewExpanded());
        // The list keeps the three tracks it showed before the failed refresh.
        assertEquals(3, shownTitles(screen.get()).size());
    }

    /** Each manager hands on its own metadata fields and the shuffle mode to the expanded list. */
    @Test
    public void expansionKeepsTheMetadataEachManagerCopies() throws Exception {
        // The first column is the screen, the rest the String fields its manager copies; each is
        // checked against the "field-value" that source puts in it.
        String[][] copied = {
                {"Audio115293", "title", "version", "mediaHost", "encoding", "metadata", "collectionMetadata"},
                {"Audio115295", "title", "description", "imageName", "author", "category"},
                {"Audio115373", "title", "author", "version", "language", "date"},
                {"Audio115375", "baseUrl", "artworkFilename", "artworkUrl", "homeUrl"}};
        for (String[] fields : copied) {
            String screen = fields[0];
            Class<?> manager = Class.forName(PKG + screen + "_PlaylistManager");
            Playlist seed = source(screen + "/playlist_0");
            // Shuffle is set on the seed to check that it is carried over as the String fields
            // are.
            seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // setCurrentPlaylist is reached by reflection because the manager class is only known
            // by name here.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, seed);
            // The EXPAND uses the screen's own arrays and saves to "<screen>.json", apart from the
            // screen's usual file.
            handle(manager, expandIntent(screen, screen + ".json"));
            JSONObject saved = savedJson(screen + ".json");
            assertEquals(screen, "SHUFFLE", saved.getString("shuffleMode"));
            for (int i = 1; i < fields.length; i++) {
                // optString gives "" for a field the save left out, so a field that was not copied
                // fails with its screen and name in the message.
                assertEquals(screen + " " + fields[i], fields[i] + "-value", saved.optString(fields[i]));
            }
        }
        // The copied encoding names the extension of the expanded raw ids.
        assertTrue(savedJson("Audio115293.json").getJSONArray("items").toString()
                .contains("\"tone_a.encoding-value\""));
    }

    // ---- helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Runs everything queued on the main looper: service connections, local broadcasts and
        // work the screens post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Built with an explicit intent for the screen and recorded before setup, so closeScreens
        // destroys it even if setup throws.
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app(), type));
        screens.add(controller);
        // setup runs create, start and resume and makes the screen visible; the idle then lets its
        // service bindings connect.
        controller.setup();
        idle();
        return controller;
    }

    /** Hands each intent started for a playlist manager to a new instance of it. */
    private static void runManagers() throws Exception {
        // Idles first so the startService calls the screens made are queued, then drains the
        // started-service queue; intents for other services are taken and dropped. Any request
        // started while a manager runs, through the idle inside handle, joins the queue and is run
        // in the same loop.
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type.getName().endsWith("_PlaylistManager")) {
                handle(type, intent);
            }
        }
    }

    private static void handle(Class<?> type, Intent intent) throws Exception {
        // No prefix means no CANCEL is sent before the request.
        handleAfterCancel(type, null, intent);
    }

    /** A CANCEL (prefix given) reaches the service, on the main thread, before its worker runs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void handleAfterCancel(Class type, String prefix, Intent request) throws Exception {
        // A fresh service instance per request, so nothing lingers in the service object between
        // requests; static state such as the current playlist does carry over.
        IntentServiceController<?> controller = Robolectric.buildIntentService(type, request).create();
        if (prefix != null) {
            // The CANCEL goes through onStartCommand, the path a started intent takes, while the
            // request itself is run directly below.
            controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        }
        // onHandleIntent is protected, so it is called by reflection, synchronously on the test
        // thread rather than on the IntentService worker.
        Method method = type.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(controller.get(), request);
        // LocalBroadcastManager posts its deliveries to the main looper, so the idle after destroy
        // is what hands the service's broadcasts to the receivers.
        controller.destroy();
        idle();
    }

    private List<Intent> listen(String prefix) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        // The five result actions every manager uses, each formed as prefix + "broadcast." + name.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent that carries categories matches only filters that list them all, so adding the
        // default category keeps such broadcasts matched; intents without categories still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects in arrival order, so get(0) is the first broadcast and last(results)
                // the latest.
                received.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        return received;
    }

    private static Intent last(List<Intent> intents) {
        // Throws on an empty list, which fails the test when no broadcast came.
        return intents.get(intents.size() - 1);
    }

    private static Intent loadIntent(String prefix, String filename, long maxAge) {
        // A bare action with no component; it is only given to handle, so the caller chooses the
        // manager class.
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND request a screen sends, for the screen's own arrays. */
    private static Intent expandIntent(String screen, String filename) {
        // The action carries the screen's own prefix, and SAVE_AFTER_EXPANDING asks the manager to
        // save to filename once the arrays are expanded.
        return new Intent(PKG + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", res(screen + "_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", res(screen + "_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res(screen + "_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res(screen + "_track_types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static int res(String name) {
        // Looks up an array resource by name; getIdentifier gives 0 when no array has that name.
        return app().getResources().getIdentifier(name, "array", app().getPackageName());
    }

    /** A playlist to expand whose every metadata field holds "field-value". */
    private static Playlist source(String name) throws Exception {
        // Every public String field of the builder, found by reflection, is set to its own name
        // plus "-value", for example author = "author-value"; name carries the given id and
        // originatingActivity is left out.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = name;
        for (java.lang.reflect.Field field : Playlist.Builder.class.getFields()) {
            if (field.getType() == String.class && !field.getName().equals("name")
                    && !field.getName().equals("originatingActivity")) {
                field.set(builder, field.getName() + "-value");
            }
        }
        return builder.build();
    }

    private static String playlistJson(long timestamp, String title) throws Exception {
        // One asset track, chime_a.ogg, under the Audio115373 playlist id, stamped with the given
        // time; the title tells which file ended up on screen.
        return new JSONObject().put("timestamp", timestamp).put("id", "Audio115373/playlist_2")
                .put("items", new JSONArray().put(new JSONObject().put("uri", "chime_a.ogg")
                        .put("title", title).put("type", "asset"))).toString();
    }

    private static void write(String filename, String content) throws Exception {
        // Writes to the files-directory path that getFileStreamPath gives, replacing any older
        // content.
        try (FileOutputStream out = new FileOutputStream(app().getFileStreamPath(filename))) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    private static JSONObject savedJson(String filename) throws Exception {
        File file = app().getFileStreamPath(filename);
        // Fails with the filename in the message when nothing was saved, before any parsing.
        assertTrue(filename + " saved", file.exists());
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static MenuItem refreshItem(Activity screen) {
        // Read from the menu the shadow recorded for the screen; null when that menu has no
        // refresh item, as on Audio115375.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    private static List<String> shownTitles(Activity screen) {
        // A RecyclerView creates row views only during layout, so it is measured and laid out at a
        // fixed 480 by 800 before its children are read; only rows that fit in that height become
        // children.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.audio_row_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}

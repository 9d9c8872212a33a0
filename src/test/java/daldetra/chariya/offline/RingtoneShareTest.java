/*
 * Drives the four screens' track context menu and options menu to check setting a track as
 * ringtone, notification or alarm sound, and sharing it. A test opens a screen with open, which
 * also runs its playlist manager so the saved or expanded playlist is on screen. It then selects
 * menu items, answers the permission or write-settings steps, and runs the SetRingtoneService
 * intent the screen started through runSetRingtone. The service's single answer is caught by the
 * receiver registered in setUp, and assertSet checks it against the system default, the
 * media-store row and the stored bytes. A loopback HTTP server serves URL tracks for each test.
 */
package daldetra.chariya.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Set as ringtone / notification / alarm sound, and share, as the four screens do them. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Action names of SetRingtoneService's two answers; the setUp receiver listens for just these.
     */
    private static final String SET = SetRingtoneService.BROADCAST_RINGTONE_SET;
    private static final String ERROR = SetRingtoneService.BROADCAST_ERROR;
    /**
     * Body served for /note.ogg; a URL track set as a sound must be stored as exactly these bytes.
     */
    private static final byte[] SERVED = "served track bytes".getBytes();

    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;
    /**
     * SetRingtoneService answers caught by the receiver; handle clears the list before each
     * request.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage and a GSM phone are the starting state; tests change them to reach the
        // unmounted and phoneless refusals.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The screens bind the player and the cache service; the host hands them the real ones.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // SetRingtoneService's answers.
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);

        // Port 0 lets the system pick a free loopback port; base then holds the address it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /note.ogg exists; every other path gets 404 with length -1, which sends no
            // body, so /gone.ogg fails to download while /song.ogg is only ever shared.
            boolean found = exchange.getRequestURI().getPath().equals("/note.ogg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SERVED.length : -1);
            if (found) {
                exchange.getResponseBody().write(SERVED);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, with no wait for exchanges in progress.
        server.stop(0);
    }

    @Test
    public void ringtoneFromAudio115293AfterTheWriteSettingsStep() throws Exception {
        // Storage is granted but writing settings is not, so the ringtone request for row 0 first
        // shows a dialog and, on OK, opens the write-settings screen for this package with request
        // code 50.
        grantStorage();
        setCanWrite(false);
        Audio115293 screen = open(Audio115293.class);

        screen.onContextItemSelected(item(1, 0));
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:daldetra.chariya.offline"), settings.intent.getData());
        assertEquals(50, settings.requestCode);
        // Write access is granted before the result comes back, so the screen's onActivityResult
        // can go on and start SetRingtoneService.
        setCanWrite(true);
        screen.onActivityResult(50, Activity.RESULT_OK, null);

        // An asset track is stored under its bare file name, with the bytes of the asset in the
        // screen's folder.
        assertSet(runSetRingtone(), RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                "tone_a.ogg", asset("Audio115293/tone_a.ogg"));
    }

    @Test
    public void notificationSoundOfAUrlTrackFromAudio115373AfterTheStoragePermissionStep() throws Exception {
        // A saved playlist with one URL track and no current track; storage is not granted yet, so
        // selecting notification asks for WRITE_EXTERNAL_STORAGE first.
        savePlaylist("Audio115373", "Audio115373/playlist_2", -1,
                track(base + "/note.ogg", "Note", "url", "", "", ""));
        Audio115373 screen = open(Audio115373.class);

        screen.onContextItemSelected(item(2, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        grantStorage();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The stored name is the last path segment of the URL, and the bytes are what the server
        // sent.
        assertSet(runSetRingtone(), RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "note.ogg", SERVED);
    }

    @Test
    public void alarmSoundFromAudio115375() throws Exception {
        grantStorage();
        Audio115375 screen = open(Audio115375.class);

        // Row 1, alarm group: no dialog is clicked and no permission answered here before the
        // service runs.
        screen.onContextItemSelected(item(3, 1));

        assertSet(runSetRingtone(), RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                "bell_b.ogg", asset("Audio115375/bell_b.ogg"));
    }

    @Test
    public void deniedPermissionsSetNothing() throws Exception {
        // The first request asks for storage and is refused; the second has storage, but writing
        // settings stays errored and the settings screen returns RESULT_CANCELED.
        Audio115375 screen = open(Audio115375.class);

        // Storage refused.
        screen.onContextItemSelected(item(1, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Writing settings still not allowed on return from the settings screen.
        grantStorage();
        setCanWrite(false);
        screen.onContextItemSelected(item(2, 0));
        clickOk();
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);

        // nextService drains the started-service queue, so no SetRingtoneService intent may be
        // among anything the screen started.
        assertNull(nextService(SetRingtoneService.class));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamUnmountedStorageAndPhonelessRingtoneAreRefusedWithTheirMessages() throws Exception {
        grantStorage();
        // Row 0 is a shoutcast stream and row 1 an asset; each refusal below is reached by
        // changing one condition at a time.
        savePlaylist("Audio115293", "Audio115293/playlist_0", -1,
                track(base + "/live", "Radio", "shoutcast", "", "", ""),
                track("tone_a.ogg", "A tone", "asset", "", "", ""));
        Audio115293 screen = open(Audio115293.class);

        // The alarm request on the live stream is refused with a toast, with storage still
        // mounted.
        screen.onContextItemSelected(item(3, 0));
        assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.onContextItemSelected(item(2, 1));
        assertEquals("No storage is available to save the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the row's context menu is built again and must list groups 6, 2, 3, 4:
        // ringtone group 1 is left out while notification, alarm and share stay.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, 1);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertEquals(Arrays.asList(6, 2, 3, 4), groups);
        // Selecting the ringtone item anyway still ends in the no-phone toast and starts no
        // service.
        screen.onContextItemSelected(item(1, 1));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        assertNull(nextService(SetRingtoneService.class));
    }

    @Test
    public void shareFromTheMenuSendsTheCurrentTrackArtistFirst() throws Exception {
        // currentIndex 0 makes the URL track the current one, the track the options-menu share
        // sends.
        savePlaylist("Audio115373", "Audio115373/playlist_2", 0,
                track(base + "/song.ogg", "Song", "url", "Album", "Artist", "1999"));
        Audio115373 screen = open(Audio115373.class);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        // Artist comes before album in this text; a row share lists album first.
        assertShared(screen, "Listening to Song (Artist, Album, 1999) " + base + "/song.ogg");
    }

    @Test
    public void shareFromARowSendsThatTrackAlbumFirst() throws Exception {
        // currentIndex -1 leaves no current track, so the row share for row 1 must take that row's
        // track.
        savePlaylist("Audio115293", "Audio115293/playlist_0", -1,
                track("tone_a.ogg", "A tone", "asset", "", "", ""),
                track(base + "/song.ogg", "Song", "url", "Album", "Artist", "1999"));
        Audio115293 screen = open(Audio115293.class);

        screen.onContextItemSelected(item(4, 1));

        assertShared(screen, "Listening to Song (Album, Artist, 1999) " + base + "/song.ogg");
    }

    @Test
    public void aTrackThatCannotBeReadGivesErrorAndSetsNothing() throws Exception {
        // A missing asset and a URL the server answers with 404, both handed straight to the
        // service without a screen.
        AudioItem missing = new AudioItem("nothing.ogg", "Missing", "", "", "", "", AudioItem.TrackType.ASSET);
        AudioItem notServed = new AudioItem(base + "/gone.ogg", "Gone", "", "", "", "", AudioItem.TrackType.URL);
        for (AudioItem track : new AudioItem[]{missing, notServed}) {
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, track)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio115293")
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            Intent answer = handle(intent);

            // The ERROR answer echoes back the track and the type of the request.
            assertEquals(ERROR, answer.getAction());
            assertEquals(track.uri, ((AudioItem) answer.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
            assertEquals(RingtoneManager.TYPE_ALARM, answer.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        }
        // No default is set and no media-store row is left behind by a failed copy.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    // --- helpers ---

    /** Opens a screen from its intent and lets its playlist manager load or expand the playlist. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // Up to ten rounds: each idles the looper so queued startService calls and broadcasts go
        // through, then runs one pending playlist-manager intent; a manager may start another, and
        // the loop ends early when none is pending. The limit stops a chain of requests that never
        // ends.
        T activity = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent manager = nextService(null);
            if (manager == null) {
                break;
            }
            IntentService service = Robolectric.buildIntentService(
                    Class.forName(manager.getComponent().getClassName()).asSubclass(IntentService.class),
                    manager).create().get();
            // IntentService's protected onHandleIntent is looked up on the base class and invoked
            // by reflection, which dispatches to the manager's override on the test thread.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, manager);
        }
        // A last idle delivers the final manager's broadcasts, so the screen shows its playlist.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next started intent for this service (a playlist manager when null); others are skipped. */
    private Intent nextService(Class<?> type) {
        Intent intent;
        // Intents that don't match are discarded, not put back, so a later call never sees them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (type != null ? name.equals(type.getName()) : name.endsWith("_PlaylistManager")) {
                return intent;
            }
        }
        return null;
    }

    private Intent runSetRingtone() {
        Intent intent = nextService(SetRingtoneService.class);
        assertNotNull("SetRingtoneService was not started", intent);
        return handle(intent);
    }

    private Intent handle(Intent intent) {
        // Cleared first so the single answer counted is this request's.
        results.clear();
        // onHandleIntent runs synchronously on the test thread; the idle then delivers the answer
        // that LocalBroadcastManager posted to the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void assertSet(Intent answer, int type, String directory, String fileName, byte[] content)
            throws Exception {
        assertEquals(SET, answer.getAction());
        assertEquals(type, answer.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        Uri uri = Uri.parse(answer.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI));
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        // The other two default types must stay unset, so a request never sets more than its own.
        for (int other : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            if (other != type) {
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, other));
            }
        }
        // The default is a media-store row in the shared directory of its type, flagged for it alone.
        assertTrue(uri.toString(), uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        // For an alarm the expected list is the alarm directory, the file name, 0, 0, 1; the query
        // reads the same five columns in that order.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Arrays.asList(directory, fileName, type == RingtoneManager.TYPE_RINGTONE ? 1 : 0,
                    type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, type == RingtoneManager.TYPE_ALARM ? 1 : 0),
                    Arrays.asList(row.getString(0), row.getString(1), row.getInt(2), row.getInt(3), row.getInt(4)));
        }
        // The stored bytes must equal the source exactly.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(content, read(in));
        }
    }

    private void assertShared(Activity screen, String text) {
        // The share is the next activity the screen started, a plain-text ACTION_SEND.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static MenuItem item(int group, int index) {
        // The item id carries the row position and the group id the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share, as the tests use them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private static void clickOk() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive button of the latest dialog, then an idle so the work its click handler posted
        // to the main looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantStorage() {
        // Granted on the shadow application, so the screen's permission checks report it granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void setCanWrite(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package to allowed or errored; the
        // tests use it to send the screen into the settings step or let it through.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private byte[] asset(String path) throws Exception {
        // Bytes of an app asset, the expected content for asset tracks.
        try (InputStream in = app.getAssets().open(path)) {
            return read(in);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject track(String uri, String title, String type, String album, String artist,
            String year) throws Exception {
        // One playlist item in the form the saved file holds.
        return new JSONObject().put("uri", uri).put("title", title).put("type", type)
                .put("album", album).put("artist", artist).put("year", year);
    }

    /** Writes the screen's saved playlist, fresh, as its playlist manager would have saved it. */
    private void savePlaylist(String screen, String id, int currentIndex, JSONObject... tracks) throws Exception {
        // A current timestamp keeps the file fresh, so the manager loads it instead of expanding
        // the screen's arrays; currentIndex -1 is used where a test wants no current track.
        JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", id)
                .put("name", id).put("folder", screen).put("originatingActivity", "daldetra.chariya.offline." + screen)
                .put("currentIndex", currentIndex).put("items", new JSONArray(Arrays.asList(tracks)));
        // Written as <screen>_playlist.json in the app's private files, replacing any earlier
        // file.
        try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}

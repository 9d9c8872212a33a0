/*
 * Robolectric tests that drive the download cache end to end against a real local HTTP server.
 * Each test sends AudioCacheService commands, then runStartedServices runs the started
 * IntentServices synchronously while local broadcasts and progress notifications are collected in
 * lists. setUp resets shared static state, the LocalBroadcastManager singleton and the registered
 * cache maps, so tests never see each other's receivers or entries. The server answers /missing
 * with 404 and marks /page as HTML. It pauses /slow after four bytes until slowRelease opens,
 * which lets cancel tests act during a transfer.
 */
package daldetra.chariya.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;

/** The offline cache: AudioCacheService, FileDownloader, the cache files and a screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Common prefix of the app's action and extra names.
     */
    private static final String X = "daldetra.chariya.offline.";
    /**
     * 5 << 20 = 5,242,880 bytes, large enough to produce several progress steps. setUp fills it
     * with a repeating pattern of 0 to 250, so shifted or missing bytes fail the comparisons.
     */
    private static final byte[] TRACK = new byte[5 << 20];

    private HttpServer server;
    /**
     * Accept header of each request. It is written from server threads, hence the thread-safe
     * list.
     */
    private final List<String> accepts = new CopyOnWriteArrayList<>();
    /**
     * Opened by the server once a /slow answer has sent its first bytes.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Opened by a test, or by tearDown, to let a stalled /slow answer finish.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every collected broadcast except PROGRESS, in the order received.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started services that are not IntentServices, such as the player started by an autoplay
     * intent.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * The download notification as it stood at each PROGRESS broadcast.
     */
    private final List<Notification> progressNotes = new ArrayList<>();
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) (i % 251);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs at once on the calling thread; only the posting of its
        // result waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new LocalBroadcastManager, without the receivers of earlier tests' services.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the private static field makes the next getInstance build a new manager.
        instance.set(null, null);
        // Sets the cache map registered under each file name used here, including the empty name,
        // back to null. This way no test sees entries loaded by another.
        for (String name : new String[]{"", "audio_cache.dat", "Audio115293_cache.dat", "other.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // Port 0 takes any free loopback port; url builds addresses from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets a stalled /slow answer block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf records 'null' when a request has no Accept header.
            accepts.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            exchange.getResponseHeaders().set("Content-Type",
                    path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 means the answer has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is declared up front, so the client sees a fixed Content-Length
                // even when the body stalls.
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream out = exchange.getResponseBody();
                // The first four bytes are flushed before any pause, so the downloader is already
                // reading when slowStarted opens.
                out.write(TRACK, 0, 4);
                out.flush();
                if (path.startsWith("/slow")) {
                    slowStarted.countDown();
                    await(slowRelease);
                }
                out.write(TRACK, 4, TRACK.length - 4);
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The service under test is created but never started by the system. Tests deliver its
        // commands by calling onStartCommand directly.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Listens for every downloader and cache broadcast. An intent's categories must all be in
        // the filter, so CATEGORY_DEFAULT is listed for broadcasts that carry it.
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The cache service got this broadcast first and has updated its notification.
                    progressNotes.add(shadowOf((NotificationManager) app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
                } else {
                    broadcasts.add(intent);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any stalled /slow answer, then stops the server without waiting.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void downloadPutsTrackInCacheWithProgressNotification() throws Exception {
        String uri = url("/song.mp3");
        // Start id 1. The command only queues the item and starts FileDownloader; the QUEUED state
        // below shows nothing was fetched yet.
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        // The cache stays in the foreground while work is pending.
        assertFalse(shadowOf(cache).isForegroundStopped());

        // The HTTP request happens here, when FileDownloader's onHandleIntent runs.
        runStartedServices();

        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        // The downloader asks for audio only.
        assertEquals("audio/*", accepts.get(0));
        assertNotNull(find("DOWNLOADING"));
        assertEquals(uri, find("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        // 5 MB in chunks of at least 2 MB: two progress steps and the final count.
        assertEquals(3, progressNotes.size());
        Notification note = progressNotes.get(2);
        assertEquals(TRACK.length, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TRACK.length, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Foreground ends once nothing is left to download.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the cached track is reported as already there: no download, no notification.
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
        idle();
        assertEquals(uri, find("ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        // No new FileDownloader start was requested.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With overwrite it is fetched again and replaces the file on disk.
        Files.write(new File(cache.getFilePath(uri)).toPath(), new byte[]{1});
        // The one-byte file written above makes the full comparison below prove that the file was
        // rewritten.
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri).putExtra(X + "extra.OVERWRITE", true), 0, 3);
        runStartedServices();
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }

    @Test
    public void stopDownloadEndsCancelledWithoutFile() throws Exception {
        String uri = url("/slow.mp3");
        FileDownloader downloader = startSlowDownload(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(uri).state);
        String next = url("/song.mp3");
        cache.downloadFile(next);
        // startSlowDownload built the downloader by hand, so each later start request is delivered
        // to it directly, with start ids 2 and 3.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // Opens the stall, then drains the downloader's own looper, where the later requests wait
        // behind the running one.
        finish(downloader);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        // Exactly one CANCELLED broadcast is sent.
        assertEquals(1, cancels());
        assertTrue(cache.isCached(next));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getItemTempPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void stopQueuedDownloadKeepsItFromDownloading() throws Exception {
        FileDownloader downloader = startSlowDownload(url("/slow.mp3"));
        String queued = url("/song.mp3");
        cache.downloadFile(queued);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        cache.cancelDownload(queued);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        finish(downloader);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(queued).state);
        assertEquals(1, cancels());
        assertFalse(new File(cache.getFilePath(queued)).exists());
        assertTrue(cache.isCached(url("/slow.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void staleCancelDoesNotStopTheRunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        FileDownloader downloader = startSlowDownload(uri);
        downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TIMESTAMP", 1L), 0, 2);
        finish(downloader);

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertNull(find("ERROR"));
    }

    @Test
    public void nextDownloadNotificationStartsWithoutProgress() throws Exception {
        downloaded("/song.mp3");
        cache.downloadFile(url("/other.mp3"));
        Notification note = shadowOf(cache).getLastForegroundNotification();
        // A maximum of 0 means no determinate progress bar.
        assertEquals(0, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String uri = downloaded("/song.mp3");
        File file = new File(cache.getFilePath(uri));

        // DELETE removes the file, unmarks the item and returns it to READY. The DELETED broadcast
        // carries the removed path.
        cache.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        idle();

        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).cached);
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        assertEquals(file.getPath(), find("DELETED").getStringExtra(X + "extra.TO_PATH"));
    }

    @Test
    public void deleteThatFailsReportsError() throws Exception {
        String uri = downloaded("/song.mp3");
        File file = new File(cache.getFilePath(uri));
        // A folder with something in it cannot be deleted.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());

        // The request is accepted at once; the failure arrives later as an ERROR broadcast.
        assertTrue(cache.deleteCachedFile(uri));
        idle();

        Intent error = find("ERROR");
        assertEquals(uri, error.getStringExtra(X + "extra.FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the item marked as cached.
        assertTrue(cache.getCacheItem(uri).cached);
    }

    @Test
    public void playOnceCachedFiresPlayIntentAfterDownload() throws Exception {
        String uri = url("/song.mp3");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 3);
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri)
                .putExtra(X + "extra.AUTOPLAY", true)
                .putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)), 0, 1);
        // The download is handed to FileDownloader first; nothing has been played yet.
        assertEquals(FileDownloader.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());

        runStartedServices();

        assertTrue(cache.isCached(uri));
        assertEquals(1, otherStarts.size());
        assertEquals(AudioService.ACTION_PLAY, otherStarts.get(0).getAction());
        assertEquals(3, otherStarts.get(0).getIntExtra(X + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() throws Exception {
        // Selects audio_cache.dat as the cache's file, then runs any service that starts.
        cache.switchCacheFile("audio_cache.dat");
        runStartedServices();
        String uri = downloaded("/song.mp3");
        // A saved playback position, which must survive the save and load.
        cache.setItemProgress(uri, 4200);
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE")
                .putExtra(X + "extra.FILENAME", "audio_cache.dat"), 0, 3);
        runStartedServices();
        assertEquals("audio_cache.dat", find("SAVED").getStringExtra(X + "extra.FILENAME"));

        // A new process: nothing in memory, the service loads the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCacheFile("audio_cache.dat");
        runStartedServices();

        CacheItem item = fresh.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(4200, item.progress);
        assertEquals(cache.getFilePath(uri), fresh.getFilePath(uri));
        assertNotNull(find("LOADED"));
    }

    @Test
    public void secondCacheFileIsMergedAndDeleted() throws Exception {
        cache.switchCacheFile("audio_cache.dat");
        runStartedServices();
        String uri = downloaded("/song.mp3");
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        own.setFilePath("http://elsewhere/b.mp3", "b.mp3");
        own.setProgress("http://elsewhere/b.mp3", 900);
        // Written with the app's own saver, under the name merged below.
        AudioCacheSaver.writeCacheFile(app, "Audio115293_cache.dat", own);

        cache.mergeCachedFile("Audio115293_cache.dat");
        runStartedServices();

        assertTrue(cache.isCached(uri));
        assertEquals(900, cache.getCacheItem("http://elsewhere/b.mp3").progress);
        assertFalse(app.getFileStreamPath("Audio115293_cache.dat").exists());
        // Once merged (or found missing) the file is not asked for again.
        cache.mergeCachedFile("Audio115293_cache.dat");
        // other.dat does not exist, so this merge finds it missing.
        cache.mergeCachedFile("other.dat");
        runStartedServices();
        cache.mergeCachedFile("other.dat");
        // Neither repeated merge started a service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        cache.switchCacheFile("audio_cache.dat");
        runStartedServices();
        String uri = url("/song.mp3");
        cache.downloadFile(uri);
        cache.switchCacheFile("other.dat");
        runStartedServices();

        assertFalse(cache.isItemLoaded(uri));
        assertEquals(uri, find("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        // Read straight from the file, to show the record went there.
        assertTrue(AudioCacheLoader.readCacheFile(app, "audio_cache.dat").isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        cache.switchCacheFile("audio_cache.dat");
        // Switching back brings the entry into the cache in use.
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void httpErrorAndHtmlAnswerEndInError() throws Exception {
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            String uri = url(path);
            // Cleared each round, so find sees only this path's ERROR.
            broadcasts.clear();
            cache.downloadFile(uri);
            runStartedServices();

            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(new File(cache.getFilePath(uri)).exists());
            assertFalse(new File(cache.getItemTempPath(uri)).exists());
            String message = find("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void screenOffersCacheActionsByStateAndRunsThem() throws Exception {
        String uri = url("/song.mp3");
        ActivityController<Audio115293> controller = openScreen(uri);
        Audio115293 screen = controller.get();
        // Row 0 is the asset track, which gets no cache groups.
        assertEquals("[]", menu(screen, 0, 0));
        assertEquals("[11, 12, 14]", menu(screen, 1, 0));

        // Choosing group 12 starts the download, as the cached check after running services shows.
        menu(screen, 1, 12);
        runStartedServices();
        assertTrue(cache.isCached(uri));
        assertEquals("[15, 19]", menu(screen, 1, 0));

        // The player saved a position; the menu offers to reset it.
        cache.setItemProgress(uri, 5000);
        // Group 18 appears only while a position is saved; choosing it sets the progress back to
        // 0.
        assertEquals("[15, 18, 19]", menu(screen, 1, 0));
        menu(screen, 1, 18);
        assertEquals(0, cache.getCacheItem(uri).progress);

        // The file vanishes; when the screen comes back its sync task unmarks the track.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        // Stopping and restarting the activity runs its sync again on return.
        controller.pause().stop();
        controller.start().resume();
        idle();
        assertFalse(cache.isCached(uri));
        assertEquals("[11, 12, 14]", menu(screen, 1, 0));
    }

    @Test
    public void screenSyncsOnceCacheFileHasLoaded() throws Exception {
        // Cached in an earlier run; the file was deleted while the app was closed.
        String uri = url("/song.mp3");
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Path of a file that does not exist.
        saved.setFilePath(uri, app.getFileStreamPath("gone.mp3").getPath());
        saved.setDownloaded(uri, true);
        AudioCacheSaver.writeCacheFile(app, "audio_cache.dat", saved);

        // Opening the screen loads the saved cache and syncs it, which finds the file missing.
        openScreen(uri);
        assertFalse(cache.isCached(uri));
    }

    /**
     * Writes a two-track playlist (an asset and the given URL) where the screen reads it. Binds
     * the screen's connections to this test's cache and a new AudioService, builds the activity
     * through setup, and lets posted tasks and started services finish.
     */
    private ActivityController<Audio115293> openScreen(String uri) throws Exception {
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio115293/playlist_0\","
                + "\"folder\":\"\",\"items\":[{\"uri\":\"tone_a.ogg\",\"title\":\"A\",\"type\":\"asset\"},"
                + "{\"uri\":\"" + uri + "\",\"title\":\"Song\",\"type\":\"url\"}]}";
        Files.write(app.getFileStreamPath("Audio115293_playlist.json").toPath(), json.getBytes("UTF-8"));
        // Binding to AudioCacheService yields this test's instance, so the screen and the test
        // share one cache.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(X + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(
                        new Intent(X + "audio.action.START", null, app, AudioService.class)));
        ActivityController<Audio115293> controller = Robolectric.buildActivity(Audio115293.class).setup();
        idle();
        runStartedServices();
        return controller;
    }

    /** The cache groups (11 to 19) of a row's context menu, after choosing group pick (if any). */
    private String menu(Audio115293 screen, int row, int pick) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out make the RecyclerView create view holders, so
        // findViewHolderForAdapterPosition finds the row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The platform's internal context menu class, filled here by the row's own menu creation.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() >= 11 && item.getGroupId() <= 19) {
                groups.add(item.getGroupId());
            }
            if (item.getGroupId() == pick) {
                assertTrue(screen.onContextItemSelected(item));
                idle();
            }
        }
        return groups.toString();
    }

    /** Starts a download whose answer stalls after its first bytes, until slowRelease. */
    private FileDownloader startSlowDownload(String uri) throws Exception {
        cache.downloadFile(uri);
        Intent request = shadowOf(app).getNextStartedService();
        // Built directly rather than through runStartedServices. Its requests then run on the
        // IntentService's worker looper, so the test can send more starts while the first is
        // blocked.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1);
        // Waits until the server has sent the first bytes, so the download is truly in progress.
        await(slowStarted);
        idle();
        return downloader;
    }

    /** Lets the stalled answer end and waits until the downloader has handled all it was sent. */
    private void finish(FileDownloader downloader) throws Exception {
        slowRelease.countDown();
        // Reads IntentService's private looper field; idling that looper's shadow waits until
        // every queued request has been handled.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(downloader)).idle();
        idle();
    }

    /**
     * Downloads the path completely and returns its URL, asserting that it ended cached.
     */
    private String downloaded(String path) throws Exception {
        String uri = url(path);
        assertTrue(cache.downloadFile(uri));
        runStartedServices();
        assertTrue(cache.isCached(uri));
        return uri;
    }

    /** Runs each service started so far as the system would, one request at a time. */
    private void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // An IntentService is created and its onHandleIntent called here on the test thread,
            // bypassing its worker looper. Each request therefore finishes before the next one is
            // taken.
            if (IntentService.class.isAssignableFrom(type)) {
                        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                        .create().get(), intent);
            } else {
                otherStarts.add(intent);
            }
            // Delivers what the request posted, which may start more services that this loop then
            // picks up.
            idle();
        }
    }

    /**
     * Number of CANCELLED broadcasts from the downloader.
     */
    private long cancels() {
        return broadcasts.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count();
    }

    /**
     * First cache broadcast with this action, or null when none arrived.
     */
    private Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(X + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra.FROM_URI", uri);
    }

    /**
     * Uses the loopback address and the port the server actually bound.
     */
    private String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    /**
     * Waits at most 10 seconds; a timeout or an interrupt returns silently.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Runs everything posted to the main looper, including local broadcasts and AsyncTask results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Checks the start screen against fixed expectations: four playlist screens, then the Google Play
 * entry at position 4. Before the launcher starts, bindServices hands bindService real player and
 * cache binders. Each row click is then followed into the activity it starts, and
 * runPlaylistManagers runs the manager intents that screen sends until none remain. rowTitles lays
 * the RecyclerView out and reads each row's title for comparison with the screen's track title
 * array. find and the SCREENS table are shared by both tests.
 */
package daldetra.chariya.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start screen: its five entries, the screens they open and the Google Play link. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Each row holds the screen class, its title string and its track title array, in launcher
     * order; row i is list position i, and the Play entry at position 4 has no row.
     */
    private static final Object[][] SCREENS = {
            {Audio115293.class, R.string.Audio115293_activity_title, R.array.Audio115293_track_titles},
            {Audio115295.class, R.string.Audio115295_activity_title, R.array.Audio115295_track_titles},
            {Audio115373.class, R.string.Audio115373_activity_title, R.array.Audio115373_track_titles},
            {Audio115375.class, R.string.Audio115375_activity_title, R.array.Audio115375_track_titles},
    };

    private AudioService player;
    private AudioCacheService cache;

    @Test
    public void launcherListsFiveEntriesAndEachScreenShowsItsTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs before the launcher and the screens are created, so any bindService they call on
        // creation already finds the binders.
        bindServices(app);
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = find(launcher.getWindow().getDecorView(), ListView.class);
        // Five entries: the four SCREENS rows plus the Play entry.
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < SCREENS.length; i++) {
            assertEquals(app.getString((Integer) SCREENS[i][1]), list.getAdapter().getItem(i));
        }
        assertEquals(app.getString(R.string.Googleplay_1580146253_38d88d3f4e_title),
                list.getAdapter().getItem(4));

        for (int i = 0; i < SCREENS.length; i++) {
            // A null view is passed, with position and id both equal to i.
            list.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(((Class<?>) SCREENS[i][0]).getName(), opened.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) SCREENS[i][0], opened)
                    .setup().get();
            // The rows are compared only after the manager intents have run and the main looper
            // has been idled.
            runPlaylistManagers();
            List<String> expected = Arrays.asList(app.getResources().getStringArray((Integer) SCREENS[i][2]));
            // The short class name is the failure message, so a mismatch names the screen at
            // fault.
            assertEquals(opened.getComponent().getShortClassName(), expected, rowTitles(screen));
        }
    }

    @Test
    public void googlePlayEntryOpensTheAppsStorePage() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = find(launcher.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, 4, 4);
        // No store app here, so the web page of the app's own details?id= sublink opens.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=daldetra.chariya.offline",
                opened.getDataString());
    }

    /**
     * Gives bindService the binders of the player and cache services, as a device would; the
     * fields keep the services alive, since their binders hold them weakly.
     */
    private void bindServices(Application app) {
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent start = new Intent("daldetra.chariya.offline.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** Runs the playlist manager intents the screens send, as the IntentService would, until none is left. */
    private static void runPlaylistManagers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idled first so posted work that starts services has run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Each handled intent can start further services, so the queue is drained until it is
        // empty; intents for other services are taken off and dropped.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                @SuppressWarnings("unchecked")
                Class<IntentService> type = (Class<IntentService>) Class.forName(name);
                // Only create is called; onHandleIntent is then invoked by reflection on the test
                // thread, so the manager's work finishes synchronously before the next step.
                IntentService manager = Robolectric.buildIntentService(type, service).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, service);
            }
            // Idled after every intent so whatever the manager posted to the main thread reaches
            // the screen before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> rowTitles(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Fails unless the screen's recycler is a DetachingRecyclerView.
        assertTrue(recycler instanceof DetachingRecyclerView);
        // Exact 480 by 2000 pixel specs make the RecyclerView bind its rows; only rows that fit in
        // that height become children, so the comparison assumes every track fits.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(R.id.audio_row_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /**
     * Depth-first, pre-order search returning the first view of the requested type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

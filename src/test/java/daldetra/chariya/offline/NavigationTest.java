/*
 * Covers the Play entry's store links, Up navigation from a playlist screen, and the decode format
 * of the Glide instance the app starts. Store links are exercised in two ways: through the
 * launcher's fifth entry via chooseGooglePlayEntry, or directly through
 * Googleplay_1580146253_38d88d3f4e.runIntent with a context from withSublink that substitutes the
 * sublink string. installStoreApp decides whether a store app resolves the link. Tests that set
 * Build.MANUFACTURER rely on the @After hook to put it back.
 */
package daldetra.chariya.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/** The store link, Up to the start screen, the base screen's toolbar, and Glide's module. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Read when the test instance is built, before any test overwrites the static field.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private AudioCacheService cache;

    @After
    public void restoreManufacturer() {
        // Build.MANUFACTURER is static, so without this reset the "Amazon" value would carry into
        // later tests.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    @Test
    public void playLinkOpensTheStoreAppAtTheAppsPage() {
        // When an activity resolves the market URI, the Play entry opens that URI rather than the
        // web page used in LauncherTest.
        installStoreApp("market://details?id=daldetra.chariya.offline");
        assertEquals("market://details?id=daldetra.chariya.offline", chooseGooglePlayEntry().getDataString());
    }

    @Test
    public void amazonDeviceOpensTheAmazonStoreApp() {
        // With the manufacturer set to "Amazon", the link is built with the amzn scheme and the
        // app's package, and it resolves only because installStoreApp registers that exact URI.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        installStoreApp("amzn://apps/daldetra.chariya.offline");
        assertEquals("amzn://apps/daldetra.chariya.offline", chooseGooglePlayEntry().getDataString());
    }

    @Test
    public void amazonDeviceWithoutPackageNameShowsToast() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        // A dev?id sublink gives no package name for the Amazon link, so no activity starts and
        // the unable_to_open_market_link toast is shown instead.
        new Googleplay_1580146253_38d88d3f4e().runIntent(withSublink("dev?id=5700313618786177705"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenShowsTitledToolbarAndUpOpensTheStartScreen() {
        bindServices();
        // Built from its own intent rather than through the launcher, so no launcher activity
        // exists when Up is pressed.
        Audio115375 screen = Robolectric.buildActivity(Audio115375.class,
                new Intent(app, Audio115375.class)).setup().get();
        // Lets the service connection and other posted work finish before the toolbar and controls
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(app.getString(R.string.Audio115375_activity_title), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // onToolbarSwatchReady gives the music controls the toolbar's colour, the theme's colorPrimary.
        assertEquals(0xFF1565C0,
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());

        // android.R.id.home is the item the Up arrow sends.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP together with finishing the screen returns to the start screen
        // instead of stacking another copy over it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void glideStartsWithTheAppsModuleDecodingArgb8888() throws Exception {
        // Glide.get builds the singleton on first use, applying the app's module.
        Glide glide = Glide.get(app);
        try {
            // getDecodeFormat is not reached without reflection, so it is made accessible before
            // the call.
            Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
            format.setAccessible(true);
            assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
        } finally {
            // The static tearDown drops the singleton; it sits in finally so a failed assertion
            // still leaves later tests with a fresh Glide.
            Method tearDown = Glide.class.getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        }
    }

    @Test
    public void playWebFallbackFollowsTheSublinkKind() {
        // Each sublink kind maps to its own web address; only the dev?id form is expected over
        // https, the other three over http.
        assertEquals("http://play.google.com/store/apps/details?id=daldetra.chariya.offline",
                openedWithoutStoreApp("details?id=daldetra.chariya.offline"));
        assertEquals("http://play.google.com/store/apps/developer?id=Daldetra",
                openedWithoutStoreApp("developer?id=Daldetra"));
        assertEquals("https://play.google.com/store/apps/dev?id=5700313618786177705",
                openedWithoutStoreApp("dev?id=5700313618786177705"));
        assertEquals("http://play.google.com/store/search?q=tones",
                openedWithoutStoreApp("search?q=tones"));
    }

    private Intent chooseGooglePlayEntry() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // Assumes the launcher's list is the first child of the content view, unlike LauncherTest,
        // which searches the tree.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 4, 4);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened;
    }

    private String openedWithoutStoreApp(String sublink) {
        new Googleplay_1580146253_38d88d3f4e().runIntent(withSublink(sublink));
        // The activity is recorded on the application because every call the wrapper contexts do
        // not override goes to app.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    /** A store app that handles url, as one installed on the device would. */
    private void installStoreApp(String url) {
        // Only the package and activity names are filled in, which is enough for the package
        // manager to report the intent as resolvable.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Main";
        // Only an intent with this action and this exact data resolves to the store, so any other
        // URI still finds no handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), store);
    }

    /** The app's context with another Googleplay_1580146253_38d88d3f4e_sublink string. */
    private Context withSublink(final String sublink) {
        final Resources base = app.getResources();
        // A Resources sharing base's assets, metrics and configuration; getString(int) returns the
        // given sublink for the sublink id and defers to base for every other id.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1580146253_38d88d3f4e_sublink ? sublink : base.getString(id);
            }
        };
        // The substitution is visible only through getApplicationContext().getResources(); the
        // outer wrapper's own getResources still returns the unmodified app resources.
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        };
    }

    /** Gives bindService the player and cache binders, as a device would; the fields keep the services. */
    private void bindServices() {
        // Same setup as LauncherTest.bindServices: the player binder answers the START action
        // intent and the cache binder a plain intent, and the fields keep both services
        // referenced.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent start = new Intent("daldetra.chariya.offline.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }
}

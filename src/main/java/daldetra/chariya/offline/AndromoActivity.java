/*
 * Gives every playlist screen the same lifecycle around its subclass hooks. onCreate inflates the
 * subclass layout and then configures or hides the support action bar. onPostCreate hands theme
 * colours back to the subclass after its views exist, and onStart logs a view. A main-thread
 * handler posts the one-time ad load from onPostResume and onPause withdraws it, with
 * delayedAdLoadDone as the only state that keeps it to one run. Up navigation and NavigationHelper
 * both rely on findParentClassName, which checks each configured parent class against the package
 * manager.
 */
package daldetra.chariya.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's layout through setContentView() and
 * sets up the action bar, which is the toolbar of the app's theme. Once the subclass has built its
 * views, onPostCreate hands the toolbar's colours to onToolbarSwatchReady. Each start logs the
 * screen to Analytics, onDelayedAdLoad runs once after the screen is first shown, and Up returns
 * to the parent activity named by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Bound to the main looper, so the posted ad load always runs on the UI thread as a later
     * message, not inside onPostResume itself.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Becomes true only through onDelayedAdLoad in this class. A subclass override that skips
     * super leaves it false, and the load is then posted again on every resume.
     */
    private boolean delayedAdLoadDone;
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout with setContentView(int). Called from onCreate. */
    protected abstract void setContentView();

    /** Category of the screen in Analytics, for example "Audio". */
    protected abstract String getActivityTypeForAnalytics();

    /** Name of the screen in Analytics, usually its title. */
    protected abstract String getActivityTitleForAnalytics();

    /** A detail screen is opened from another screen, and Up just closes it. */
    protected abstract boolean isDetailActivity();

    /** Fully qualified class names of the parent activity; the first one declared is used. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the toolbar shows Up. */
    protected abstract boolean isParentReachable();

    /** Without a toolbar the action bar is hidden. */
    protected abstract boolean isToolbarEnabled();

    /** When true, the status bar (API 21 and up) takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called from onPostCreate with the toolbar's background colour and the colour of its text.
     * Called only when the toolbar is enabled.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is read, so the layout is in place
        // before the bar is shown or hidden.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (isToolbarEnabled()) {
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            bar.hide();
        }
    }

    // The swatch is handed over here, not in onCreate: the screens look up views (the inflated
    // music controls) that exist only once their own onCreate has finished.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The activity theme's colorPrimary is both the status bar colour and the swatch's
            // background colour, so the two always match.
            int toolbarColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            // The text colour is read from the action bar's themed context rather than from the
            // activity, so a toolbar theme overlay decides it.
            onToolbarSwatchReady(toolbarColor,
                    ThemeAttrs.getPrimaryColor(getSupportActionBar().getThemedContext()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is checked only when posting. A post already queued still runs once.
        if (!delayedAdLoadDone) {
            handler.post(delayedAdLoad);
        }
    }

    @Override
    protected void onPause() {
        // If the screen pauses before the post runs, the post is withdrawn and the flag stays
        // false, so the next onPostResume posts it again.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Runs once, posted after the screen is first shown, so ads load without delaying the screen.
     * Subclasses load their ads here and call super.
     */
    public void onDelayedAdLoad() {
        // Only the flag is set here. The ad work belongs to subclass overrides, which must call
        // super or the load repeats on later resumes.
        delayedAdLoadDone = true;
    }

    protected void setToolbarTitle(int titleResId) {
        // AppCompat passes the activity title on to the action bar.
        setTitle(titleResId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) after it inflated its menu with inflater; the
     * menu is shown when show is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // inflater is not used here. The base result is combined with show, so passing false
        // always gives false, whatever the subclass inflated.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed only when Up is reachable; otherwise it falls through to the framework
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp() {
        // A detail screen skips the parent lookup, so Up only finishes it and returns to the
        // screen below it in the task.
        String parent = isDetailActivity() ? null : findParentClassName(this);
        if (parent != null) {
            // CLEAR_TOP with SINGLE_TOP returns to the parent already in the task.
            Intent up = new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
        }
        // finish runs on both paths, so this screen always closes after Up. When there is a
        // parent, it is started first.
        finish();
    }

    /** The first parent class name that is an activity declared in the manifest, or null. */
    static String findParentClassName(AndromoActivity activity) {
        PackageManager pm = activity.getPackageManager();
        // Names are tried in array order. With two entries of which only the second is declared in
        // the manifest, the second is returned.
        for (String name : activity.getParentClassNamesArray()) {
            try {
                // getActivityInfo throws NameNotFoundException for a component the manifest does
                // not declare. Flags 0 ask for no extra data, since only existence matters.
                pm.getActivityInfo(new ComponentName(activity, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: try the next name.
            }
        }
        return null;
    }

    /** Tells the screens whether Up can take them to their parent. */
    public static class NavigationHelper {
        /** The navigation style in which every screen below the start screen shows Up. */
        static final String STYLE_MATERIAL = "material";

        /** True in the "material" style when the activity names a declared parent activity. */
        public boolean isParentReachable(Activity activity, String style) {
            // The activity must be an AndromoActivity, because the lookup casts it to one. For
            // example, style "material" with a declared parent gives true. Any other style gives
            // false, and because of the short-circuit no manifest lookup is made.
            return STYLE_MATERIAL.equals(style)
                    && findParentClassName((AndromoActivity) activity) != null;
        }
    }
}

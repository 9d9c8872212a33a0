/*
 * Two helpers for the app's display name: one reads the manifest label's resource id, and the
 * other turns that id, or its absence, into text.
 */
package daldetra.chariya.offline;

import android.content.Context;

/** Facts about the app itself. */
public final class AppUtils {

    /**
     * Returns the string resource id of the app's name (the manifest's application label), or -1
     * when the label is not a resource. The screens fetch it once in onCreate, with -1 meaning
     * "not fetched yet" (Audio115293 writes that as Color.WHITE, which is -1), and pass it to
     * getAppName. The name is the one the screens call; the value is a resource id, not a colour.
     */
    public static int getThemeColor(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest label is a plain string rather than a resource, and that
        // case becomes -1.
        return labelRes != 0 ? labelRes : -1;
    }

    /**
     * The app's name: the string nameResId when it is a resource id (not -1 or 0), otherwise the
     * application label as the package manager gives it.
     */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId != -1 && nameResId != 0) {
            return context.getString(nameResId);
        }
        // getApplicationLabel also resolves a literal label, so both paths give text.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}

package daldetra.chariya.offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Opens app-store links for Googleplay_1580146253_38d88d3f4e. */
public final class MarketLauncher {
    /**
     * Link to an app's page in a store other than Google Play and Amazon, completed with the
     * package name; null in this build, which links to Google Play (or Amazon on Amazon devices).
     */
    static final String OTHER_STORE_URL = null;

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The package name in an app-page sublink "details?id=PKG" (other parameters may follow), or ""
     * for any other sublink, such as a developer page "dev?id=...".
     */
    public static String extractPackageName(String sublink) {
        if (!sublink.startsWith("details?")) {
            return "";
        }
        for (String param : sublink.substring("details?".length()).split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3).trim();
            }
        }
        return "";
    }

    public static boolean isOtherStore() {
        return OTHER_STORE_URL != null;
    }

    /**
     * The other store's page of the package named by sublink, or of this app when sublink names
     * none; asked only when {@link #isOtherStore()}.
     */
    public static String getOtherStoreUrl(Context context, String sublink) {
        String packageName = extractPackageName(sublink);
        if (packageName.isEmpty()) {
            packageName = context.getPackageName();
        }
        return OTHER_STORE_URL + packageName;
    }

    /**
     * Opens url, or fallbackWebUrl (the store's web page) when no app handles url. When nothing
     * handles that, a toast says so.
     */
    public static void openUrl(Context context, String url, String fallbackWebUrl) {
        Intent intent = viewIntent(context, url);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = viewIntent(context, fallbackWebUrl);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}

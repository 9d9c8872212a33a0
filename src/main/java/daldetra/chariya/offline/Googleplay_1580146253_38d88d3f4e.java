/*
 * Opens the store page named by the sublink string resource, picking the store by device: Amazon's
 * app URI on Amazon devices, the URL MarketLauncher gives for another store, or otherwise a
 * market: URI paired with a Google Play web URL. Each URL that is opened is logged through
 * Analytics.
 */
package daldetra.chariya.offline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1580146253_38d88d3f4e {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().
                getString(R.string.Googleplay_1580146253_38d88d3f4e_sublink);

        if (MarketLauncher.isAmazonDevice()) {
            String appId = MarketLauncher.extractPackageName(subLink);
            // An empty package name shows a toast instead, and nothing is opened or logged.
            if (appId.length() > 0) {
                String amznUrl = "amzn://apps/" + appId;
                String webUrl = "http://www.amazon.com/gp/mas/dl/" + appId;
                MarketLauncher.openUrl(context, amznUrl, webUrl);
                Analytics.logEvent("Market", amznUrl, null);
                return;
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (MarketLauncher.isOtherStore()) {
            String storeUrl = MarketLauncher.getOtherStoreUrl(context, subLink);
            // With no usable store URL the method returns without opening anything or telling the
            // user.
            if (storeUrl != null && !storeUrl.equals("")) {
                MarketLauncher.openUrl(context, storeUrl, storeUrl);
                Analytics.logEvent("Market", storeUrl, null);
            }
            return;
        }

        String marketUrl = "market://" + subLink;
        String webUrl = "http://play.google.com/store/";
        // Details and developer sub-links get apps/ inserted, so details?id=x ends in
        // store/apps/details?id=x; dev? links switch to https under apps/; any other sub-link
        // follows store/ directly.
        if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
            webUrl += "apps/";
        } else if (subLink.startsWith("dev?")) {
            webUrl = "https://play.google.com/store/apps/";
        }
        webUrl += subLink;

        MarketLauncher.openUrl(context, marketUrl, webUrl);
        Analytics.logEvent("Market", marketUrl, null);
    }
}

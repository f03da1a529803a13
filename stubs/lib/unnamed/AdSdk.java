/*
 * Stand-in for the house-ad network's client SDK (not available). requestAds asks the stand-in
 * server for the banner list (AppConfig.getAdsUrl()) on a background thread and hands the JSON to
 * the listener on that thread, since the listener downloads the banner images itself; a failed
 * request is logged and the listener is not called. openUrl opens the click URL in the browser.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

import org.json.JSONObject;

public final class AdSdk {
    private static Logger logger = LoggerFactory.getLogger();

    public interface AdListener {
        void onResponse(JSONObject response);
    }

    private AdSdk() {
    }

    public static void initialize(Context context, String appId, String appSecret, int flags) {
        logger.debug("AdSdk", "initialized for " + appId);
    }

    public static void requestAds(final AdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = new JSONObject(new HttpService().send(new URL(AppConfig.getAdsUrl()), HttpMethod.GET, null).getContent());
                } catch (Exception e) {
                    logger.warn("AdSdk", "ad request failed", e);
                    return;
                }
                listener.onResponse(response);
            }
        }, "AdSdk").start();
    }

    public static void openUrl(Activity activity, String backUrl, String clickUrl) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
    }
}

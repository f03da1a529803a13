/*
 * Reads build settings from app resources through the application context, so each value comes
 * from the resource set that the build and device configuration select. Every getter reads again
 * on each call and nothing is cached. App.getContext() must be ready before the first call.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;

/**
 * Build settings, read from res/values/config.xml.
 */
public class AppConfig {
    /**
     * Shared by the string getters. It resolves the id against the application context, not an
     * activity's.
     */
    private static String string(int id) {
        return App.getContext().getString(id);
    }

    public static String getServerUrl() {
        return string(R.string.config_server_url);
    }

    public static String getSearchUrl() {
        return string(R.string.config_search_url);
    }

    public static String getGeoUrl() {
        return string(R.string.config_geo_url);
    }

    public static String getPriceUrl() {
        return string(R.string.config_price_url);
    }

    public static String getPushServerUrl() {
        return string(R.string.config_push_server_url);
    }

    public static String getPushAppId() {
        return string(R.string.config_push_app_id);
    }

    public static String getPushSecret() {
        return string(R.string.config_push_secret);
    }

    public static String getHockeyAppId() {
        return string(R.string.config_hockey_app_id);
    }

    public static String getAdsUrl() {
        return string(R.string.config_ads_url);
    }

    public static String getAdmobId() {
        return string(R.string.config_admob_id);
    }

    public static boolean isInternalBuild() {
        return App.getContext().getResources().getBoolean(R.bool.config_internal_build);
    }

    public static boolean isDebug() {
        return App.getContext().getResources().getBoolean(R.bool.config_debug);
    }

    /**
     * Unlike the other getters, this takes a Context and reads the installed package's version
     * name at run time.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

/*
 * Wraps each setting as a static getter and setter pair around one string key, with storage done
 * by PrefsHelper. The default passed to each getter is what callers see until the setter first
 * runs. A getter and its setter share a key only through the same literal text, so renaming one
 * side leaves the stored value unread. Only getVersionCode bypasses PrefsHelper and reads the
 * default SharedPreferences through the given context.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zalsavel.mangarock.android.shaolin.App;

import java.io.File;
import java.util.Locale;

/**
 * The app's settings in the default SharedPreferences.
 */
public class AppPreferences {
    /** Set for installs that came from the old paid app; they keep premium without billing. */
    public static boolean isOldVersion = false;

    /**
     * Defaults to true, so a fresh install counts as a first run until false is stored.
     */
    public static boolean isFirstTime() {
        return PrefsHelper.getBoolean("is-first-time", true);
    }

    public static void setFirstTime(boolean firstTime) {
        PrefsHelper.setBoolean("is-first-time", firstTime);
    }

    /**
     * Returns -1 until a source id has been saved.
     */
    public static int getMangaSource() {
        return PrefsHelper.getInt("manga-source", -1);
    }

    public static void setMangaSource(int sourceId) {
        PrefsHelper.setInt("manga-source", sourceId);
    }

    public static int getNumberOfLatestUpdates() {
        return PrefsHelper.getInt("number-of-latest-updates", 0);
    }

    public static void setNumberOfLatestUpdates(int count) {
        PrefsHelper.setInt("number-of-latest-updates", count);
    }

    public static int getNumberOfLatestFavorites() {
        return PrefsHelper.getInt("number-of-latest-favorites", 0);
    }

    public static void setNumberOfLatestFavorites(int count) {
        PrefsHelper.setInt("number-of-latest-favorites", count);
    }

    public static boolean isUserLocationDetected() {
        return PrefsHelper.getBoolean("is-user-location-detected", false);
    }

    public static void setUserLocationDetected(boolean detected) {
        PrefsHelper.setBoolean("is-user-location-detected", detected);
    }

    public static String getAppCountry() {
        // Holds a country name in words, such as the default "United States", not a code.
        return PrefsHelper.getString("app-country", "United States");
    }

    public static void setAppCountry(String country) {
        PrefsHelper.setString("app-country", country);
    }

    /** The saved language code, else the device's. */
    public static String getAppLanguage() {
        // The fallback is computed on each call, so while no language is saved the result follows
        // later changes to the device locale.
        return PrefsHelper.getString("app-language", Locale.getDefault().getLanguage());
    }

    public static void setAppLanguage(String language) {
        PrefsHelper.setString("app-language", language);
    }

    /** The chosen downloads folder, else the primary storage's app folder. */
    public static String getDownloadsStorage() {
        // getExternalFilesDir can return null when external storage is unavailable. The default is
        // then null, and so is the result when no folder was chosen.
        File primary = App.getContext().getExternalFilesDir(null);
        return PrefsHelper.getString("downloads-storage", primary != null ? primary.getAbsolutePath() : null);
    }

    public static void setDownloadsStorage(String path) {
        PrefsHelper.setString("downloads-storage", path);
    }

    public static long getStorageUsed() {
        return PrefsHelper.getLong("storage-used", 0L);
    }

    public static void setStorageUsed(long bytes) {
        PrefsHelper.setLong("storage-used", bytes);
    }

    /**
     * Reads through the given context rather than PrefsHelper. It returns 0 when no version code
     * has been stored, as on a fresh install.
     */
    public static int getVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("version-code", 0);
    }

    public static void setVersionCode(int versionCode) {
        PrefsHelper.setInt("version-code", versionCode);
    }

    public static String getPremiumPrice() {
        // A display label that includes the currency sign, not a number. The default stays until
        // setPremiumPrice stores another label.
        return PrefsHelper.getString("premium-price", "$2.99");
    }

    public static void setPremiumPrice(String price) {
        PrefsHelper.setString("premium-price", price);
    }

    /** The number in the price label, 2.99 for "$2.99"; 0 when it has none. */
    public static float getPremiumPriceValue() {
        // Keeps only digits and dots. "€4.49" becomes "4.49", which parses to 4.49. A label with
        // no digits, or one like "1.2.3", fails to parse and yields 0.
        String digits = getPremiumPrice().replaceAll("[^0-9.]", "");
        try {
            return Float.parseFloat(digits);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static String getPremiumSku() {
        return PrefsHelper.getString("premium-sku", "mangarock.premium");
    }

    /**
     * Written by ApiKeys.updateLicense after a purchase.
     */
    public static void setPremiumVersion(boolean premium) {
        PrefsHelper.setBoolean("premium-version", premium);
    }

    /** A fraction of full brightness; 0 when never set. */
    public static float getViewerBrightness() {
        return PrefsHelper.getFloat("viewer-brightness", 0);
    }

    public static void setViewerBrightness(float brightness) {
        PrefsHelper.setFloat("viewer-brightness", brightness);
    }

    /** true reads left to right. */
    public static boolean isViewerReadingDirection() {
        return PrefsHelper.getBoolean("viewer-reading-direction", true);
    }

    public static void setViewerReadingDirection(boolean leftToRight) {
        PrefsHelper.setBoolean("viewer-reading-direction", leftToRight);
    }

    public static void setViewerReadingMode(boolean slideMode) {
        PrefsHelper.setBoolean("viewer-reading-mode", slideMode);
    }

    public static boolean isViewerDoubleBackToExit() {
        return PrefsHelper.getBoolean("viewer-double-back-to-exit", false);
    }

    public static void setViewerDoubleBackToExit(boolean value) {
        PrefsHelper.setBoolean("viewer-double-back-to-exit", value);
    }

    public static boolean isAutoDownloadNextChapter() {
        // Defaults to true, so the next chapter downloads automatically unless this is turned off.
        return PrefsHelper.getBoolean("viewer-auto-download-next-chap", true);
    }

    public static void setAutoDownloadNextChapter(boolean value) {
        PrefsHelper.setBoolean("viewer-auto-download-next-chap", value);
    }

    public static boolean isDownloadWithWifiOnly() {
        return PrefsHelper.getBoolean("download-with-wifi-only", false);
    }

    public static void setDownloadWithWifiOnly(boolean value) {
        PrefsHelper.setBoolean("download-with-wifi-only", value);
    }

    public static boolean isDownloadWithWifiMaximum() {
        return PrefsHelper.getBoolean("download-with-wifi-maximum", false);
    }

    public static void setDownloadWithWifiMaximum(boolean value) {
        PrefsHelper.setBoolean("download-with-wifi-maximum", value);
    }
}

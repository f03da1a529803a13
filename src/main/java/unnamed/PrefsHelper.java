/*
 * Static getters and setters over the app's default SharedPreferences, which are fetched through
 * the application context on every call. Each setter uses commit, which writes synchronously. The
 * value is therefore stored when the call returns, and the calling thread waits until then.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalsavel.mangarock.android.shaolin.App;

/**
 * Plain access to the app's default SharedPreferences by key.
 */
public class PrefsHelper {
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /**
     * As with every typed getter here, a key stored under another type makes SharedPreferences
     * throw ClassCastException instead of returning the default.
     */
    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void setFloat(String key, float value) {
        prefs().edit().putFloat(key, value).commit();
    }
}

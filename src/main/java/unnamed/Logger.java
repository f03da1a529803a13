/*
 * A thin wrapper over android.util.Log. Each one-argument method logs under the MangaRock tag
 * through its two-argument form. String.valueOf turns a null message into the text null rather
 * than passing null on to Log.
 */
package unnamed;

import android.util.Log;

/**
 * The app's logger: writes to android.util.Log under the given tag, or under "MangaRock".
 */
public class Logger {
    private static final String TAG = "MangaRock";

    public void log(String msg) {
        log(TAG, msg);
    }

    public void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void trace(String msg) {
        trace(TAG, msg);
    }

    /**
     * trace and verbose both write at verbose level, just as log and info both write at info
     * level.
     */
    public void trace(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public void verbose(String msg) {
        verbose(TAG, msg);
    }

    public void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public void debug(String msg) {
        debug(TAG, msg);
    }

    public void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public void info(String msg) {
        info(TAG, msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public void warn(String msg) {
        warn(TAG, msg);
    }

    public void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * This overload also writes the Throwable's stack trace, and it has no form that takes the
     * default tag.
     */
    public void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public void error(String msg) {
        error(TAG, msg);
    }

    public void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

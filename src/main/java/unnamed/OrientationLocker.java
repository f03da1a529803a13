/*
 * lock reads the current configuration and requests that same orientation; unlock hands the choice
 * back to the system.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Holds the screen in its current orientation while locked.
 */
public class OrientationLocker {
    private final Activity activity;

    public OrientationLocker(Activity activity) {
        this.activity = activity;
    }

    public void lock() {
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Any orientation that is not landscape, including undefined or square, locks to portrait,
        // and a reversed landscape locks to normal landscape.
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void unlock() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}

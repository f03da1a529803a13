/*
 * Stand-in for Google Analytics v2's EasyTracker (not served). Nothing is recorded or sent
 * outside the process; the tracker only writes a log line per hit.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import unnamed.Logger;
import unnamed.LoggerFactory;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    private Logger logger = LoggerFactory.getLogger();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    /**
     * The body is empty; Analytics v2's EasyTracker keeps this context to read its settings.
     */
    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
        this.logger.debug("EasyTracker", "start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        this.logger.debug("EasyTracker", "stop " + activity.getClass().getSimpleName());
    }
}

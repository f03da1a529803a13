package com.zalsavel.mangarock.android.lib.tasks;

import android.text.format.DateUtils;

import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.shaolin.App;
import com.parse.ParseUser;

import unnamed.OrmliteMangaCache;
import unnamed.PrefsHelper;
import unnamed.ServiceAccessors;
import unnamed.StorageUtils;

/**
 * All scheduled tasks share one table, and rows are told apart by task_tag.
 */
@DatabaseTable(tableName = "ScheduledTask")
public class CheckParseAccountTask extends ScheduledTask {
    public static final String TASK_TAG = "CheckParseAccountTask";
    private static final String TAG = "CheckParseAccountTask";

    private static final long serialVersionUID = 4304100298533865393L;

    public CheckParseAccountTask() {
        // By default the first run is 30 seconds after construction.
        this(System.currentTimeMillis() + 30 * DateUtils.SECOND_IN_MILLIS);
    }

    public CheckParseAccountTask(long timestamp) {
        super();
        this.cache = OrmliteMangaCache.getInstance(App.getContext());
        // Repeats once a day.
        this.mRepeatAfter = ONE_DAY;
        this.mTimestamp = timestamp;
        this.mTaskTag = TASK_TAG;
    }

    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing check Parse account task");
        super.execute();
        String deviceId = StorageUtils.getDeviceUuid(App.getContext());
        ParseUser parseUser = ParseUser.getCurrentUser();
        // A signed-in account gets this device's UUID before the session check below (linking
        // needs a user, so a signed-out run goes straight to the check).
        boolean isLinked = ServiceAccessors.getAccountManager().isLinked(deviceId);
        if (parseUser != null && !isLinked) {
            ServiceAccessors.getAccountManager().linkDevice(deviceId);
        }

        // The push registration is brought in line with the Parse session. A session without the
        // flag registers the device under the user, and the flag without a session registers it
        // under no one. At most one of the two branches runs.
        boolean isRegistered = PrefsHelper.getBoolean("register-heliship", false);
        if (parseUser != null && !isRegistered) {
            ServiceAccessors.getAccountManager().registerPush();
        }
        if (parseUser == null && isRegistered) {
            ServiceAccessors.getAccountManager().unregisterPush();
        }
    }
}

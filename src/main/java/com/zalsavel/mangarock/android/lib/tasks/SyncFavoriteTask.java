/*
 * Runs a favourites sync through the cache manager every six hours, with the first run 30 seconds
 * after construction, and is stored in the shared ScheduledTask table.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import android.text.format.DateUtils;

import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.shaolin.App;

import unnamed.OrmliteMangaCache;
import unnamed.ServiceAccessors;

@DatabaseTable(tableName = "ScheduledTask")
public class SyncFavoriteTask extends ScheduledTask {

    public static final String TASK_TAG = "SyncFavoriteTask";
    private static final String TAG = "SyncFavoriteTask";

    public SyncFavoriteTask() {
        super();
        this.cache = OrmliteMangaCache.getInstance(App.getContext());
        this.mRepeatAfter = ONE_HOUR * 6;
        this.mTimestamp = System.currentTimeMillis() + 30 * DateUtils.SECOND_IN_MILLIS;
        this.mTaskTag = TASK_TAG;
    }

    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing sync favorites task");
        // Exceptions from the sync are not caught here; they leave execute, where
        // determineErrorStatus can map them to a retry or network-wait status.
        ServiceAccessors.getCacheManager().syncFavorites();
    }
}

package com.zalsavel.mangarock.android.lib.tasks;

import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.shaolin.App;

import unnamed.OrmliteMangaCache;
import unnamed.ServiceAccessors;

/**
 * One-shot sync of the current source's catalogue since its last update, as the list screen's
 * refresh does. All scheduled tasks share one table, and rows are told apart by task_tag.
 */
@DatabaseTable(tableName = "ScheduledTask")
public class SyncMangasTask extends ScheduledTask {

    public static final String TASK_TAG = "SyncMangasTask";
    private static final String TAG = "SyncMangasTask";

    public SyncMangasTask() {
        super();
        this.cache = OrmliteMangaCache.getInstance(App.getContext());
        // Due at once; the scheduler runs it on its next pass.
        this.mRepeatAfter = -1;
        this.mTimestamp = System.currentTimeMillis();
        this.mTaskTag = TASK_TAG;
    }

    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing sync mangas task");
        MangaSource source = ServiceAccessors.getDownloadManager().getDefaultSource();
        ServiceAccessors.getCacheManager().syncManga(ServiceAccessors.getAppName(), source.getId(), source.getLastUpdate());
    }
}

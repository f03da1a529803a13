/*
 * A ScheduledTask whose execute finds the default source, makes sure the source's catalogue has
 * loaded once, then asks the cache manager to sync everything changed since the source's last
 * update time. The constructor fills the cache from the application context and tags the row as
 * this task type.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.shaolin.App;

import unnamed.MangaSyncManager;
import unnamed.OrmliteMangaCache;
import unnamed.ServiceAccessors;

/**
 * One-shot sync of the current source's catalogue since its last update, as the list screen's
 * refresh does; a source that has never loaded is loaded in full first. All scheduled tasks
 * share one table, and rows are told apart by task_tag.
 */
@DatabaseTable(tableName = "ScheduledTask")
public class SyncMangasTask extends ScheduledTask {

    public static final String TASK_TAG = "SyncMangasTask";
    private static final String TAG = "SyncMangasTask";

    public SyncMangasTask() {
        super();
        // App.getContext is set in Application.onCreate, so this task can only be built once the
        // application has been created.
        this.cache = OrmliteMangaCache.getInstance(App.getContext());
        // Due at once; the scheduler runs it on its next pass.
        this.mRepeatAfter = -1;
        this.mTimestamp = System.currentTimeMillis();
        this.mTaskTag = TASK_TAG;
    }

    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing sync mangas task");
        MangaSource source = ServiceAccessors.getSourceService().getDefaultSource();
        // With no chosen source there is nothing to sync.
        if (source == null) {
            LOG.info(TAG, "No source chosen yet");
            return;
        }
        // A source that has never loaded gets its full list first, as getMangaUpdates does.
        if (source.getLastUpdate() <= 0) {
            ((MangaSyncManager) ServiceAccessors.getCacheManager()).getMangaListCursor(source, ServiceAccessors.getAppCountry(), false).close();
            // The source is read again so that the sync below uses the last update time stored by
            // the full load, not the old value.
            source = ServiceAccessors.getSourceService().getSourceById(source.getId());
        }
        // Country and source id pick the catalogue, and the source's last update time is the
        // since-time.
        ServiceAccessors.getCacheManager().syncManga(ServiceAccessors.getAppCountry(), source.getId(), source.getLastUpdate());
    }
}

/*
 * Runs every six hours as a scheduled task stored in the shared ScheduledTask table, with its
 * first run 30 seconds after construction. Each run makes two passes over download tasks from the
 * download service. The first pass removes tasks that are flagged deleted or have priority 2,
 * along with their folders. The second pass strips page requests from finished tasks and removes
 * the files of completed reader-cache downloads. Tasks that the scheduler reports as active are
 * left alone in both passes.
 */
package com.zalsavel.mangarock.android.lib.tasks;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.shaolin.App;

import unnamed.DownloadScheduler;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;
import unnamed.OrmliteMangaCache;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.StorageUtils;

@DatabaseTable(tableName = "ScheduledTask")
public class CleanupTask extends ScheduledTask {

    public static final String TASK_TAG = "CleanupTask";
    private static final String TAG = "CleanupTask";

    /**
     * mRepeatAfter is above zero, so canRepeat is true, and after a DONE run postExecute sets the
     * next time six hours later.
     */
    public CleanupTask() {
        super();
        this.cache = OrmliteMangaCache.getInstance(App.getContext());
        this.mRepeatAfter = ONE_HOUR * 6;
        this.mTimestamp = System.currentTimeMillis() + 30 * DateUtils.SECOND_IN_MILLIS;
        this.mTaskTag = TASK_TAG;
    }

    @Override
    public void execute() throws Exception {
        LOG.info(TAG, "Executing cleanup task");
        // The passes run in order, so an exception in the first one leaves execute before the
        // second one starts.
        cleanupDownloadTasks();
        cleanupRequests();
    }

    private void cleanupDownloadTasks() throws Exception {
        Cursor cursor = null;
        try {
            cursor = ServiceAccessors.getDownloadService().queryDeletedTasks();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadTask task = new DownloadTask().fromCursor(cursor);
                // Active tasks are skipped but still counted in the debug log below, which reports
                // every row the query returned.
                if (!DownloadScheduler.getInstance().isTaskActive(task.id)) {
                    task.setFiles(ServiceFactory.getInstance().getDownloadService().getFilesByTask(task));
                    // Both the task's row, through the download service, and its folder on storage
                    // are removed, and the files are attached to the task before deleteTask
                    // receives it.
                    if (task.deleted || task.priority == 2) {
                        ServiceFactory.getInstance().getDownloadService().deleteTask(task);
                        StorageUtils.deleteFile(task.folderPath);
                    }
                }
                cursor.moveToNext();
            }
            LOG.debug(TAG, cursor.getCount() + " downloads deleted");
        } finally {
            cursor.close();
        }
    }

    /**
     * Handles the opposite case from cleanupDownloadTasks: inactive tasks that are unfinished, not
     * priority 2, and in a terminal status. Only these lose their page requests and headers; the
     * task row stays, so a completed chapter is still listed and read from its folder.
     */
    private void cleanupRequests() throws Exception {
        Cursor cursor = null;
        try {
            cursor = ServiceAccessors.getDownloadService().queryFinishedTasks();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadTask task = new DownloadTask().fromCursor(cursor);
                if (!DownloadScheduler.getInstance().isTaskActive(task.id)) {
                    task.setFiles(ServiceAccessors.getDownloadService().getFilesByTask(task));
                    if (!task.deleted && task.priority != 2 && DownloadStatus.isTerminal(task.status)) {
                        ServiceAccessors.getDownloadService().deleteRequests(task);
                        // The files are deleted only for the reader's own cache (not persisted)
                        // and a successful status. Other terminal outcomes keep their files.
                        if (!task.persisted && DownloadStatus.isCompleted(task.status)) {
                            StorageUtils.deleteFile(task.folderPath);
                        }
                    }
                }
                cursor.moveToNext();
            }
            LOG.debug(TAG, cursor.getCount() + " downloads cleaned-up");
        } finally {
            cursor.close();
        }
    }
}

/*
 * Keeps the live side of downloads in memory and the queued side in the database. Each public
 * change writes task rows through the repository, tells running threads through their shared
 * taskState, or does both. Most then wake BackgroundService with an action naming the change.
 * Running tasks enter through startTask and leave through dequeueTask; between those calls
 * isTaskActive is true and progress tracks their finished pages. The maps and settings are guarded
 * by the instance lock, while repository calls and broadcasts run outside it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.shaolin.App;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download queue. Tasks wait in the DownloadTask table (status 1 until their page urls are
 * fetched, then pending below 200); BackgroundService starts them, and the tasks whose threads
 * run are held here: normal-priority tasks start while fewer than the set concurrency run, the
 * reader's own tasks start anyway. Each change wakes BackgroundService with the matching action.
 */
public class DownloadScheduler {
    /**
     * Each action is appended to this prefix, so the service receives names such as the prefix
     * followed by _NEW_TASKS.
     */
    private static final String ACTION_PREFIX = "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE";

    private static DownloadScheduler instance;

    private final Logger logger = LoggerFactory.getLogger();
    /**
     * Holds only tasks between startTask and dequeueTask, keyed by task id in start order. Read
     * and written only under the instance lock.
     */
    private final Map<Long, DownloadTask> runningTasks = new LinkedHashMap<Long, DownloadTask>();
    /**
     * Pages done per running task. It is seeded from numRequestsSuccess at start and removed with
     * the task, and its last value goes out in the completion broadcast.
     */
    private final Map<Long, Integer> progress = new LinkedHashMap<Long, Integer>();
    /**
     * Limits normal-priority tasks only, since DownloadTask.update lets tasks above priority 1
     * start regardless.
     */
    private int concurrentDownloads = 2;
    private QueryFilter activeFilter;

    /**
     * Synchronized on the class, so concurrent first calls still make a single instance.
     */
    public static synchronized DownloadScheduler getInstance() {
        if (instance == null) {
            instance = new DownloadScheduler();
        }
        return instance;
    }

    private CacheRepository repository() {
        return OrmliteMangaCache.getInstance(App.getContext());
    }

    /**
     * The intent names the service class explicitly, and each call delivers one action to
     * BackgroundService.
     */
    private void wakeService(String action) {
        Context context = App.getContext();
        Intent intent = new Intent(ACTION_PREFIX + action);
        intent.setClass(context, BackgroundService.class);
        context.startService(intent);
    }

    /**
     * Queues each chapter as a download the user keeps; its pages are looked up when it is
     * prepared.
     */
    public void enqueueChapters(int sourceId, int mangaId, List<Integer> chapterIds, List<String> chapterNames) {
        List<DownloadTask> tasks = new ArrayList<DownloadTask>();
        // chapterIds and chapterNames are paired by index, so chapterNames must be at least as
        // long as chapterIds.
        for (int i = 0; i < chapterIds.size(); i++) {
            DownloadTask task = new DownloadTask();
            task.status = 1;
            task.persisted = true;
            task.sourceId = sourceId;
            task.mangaId = mangaId;
            task.chapterId = chapterIds.get(i);
            task.chapterName = chapterNames.get(i);
            tasks.add(task);
        }
        // All rows are saved in one call before the single wake-up.
        repository().createOrUpdateAll(tasks);
        wakeService("_NEW_TASKS");
    }

    /**
     * Stores the task with its pages and headers and returns its id.
     */
    public long enqueue(DownloadTask task) throws Exception {
        ServiceAccessors.getDownloadService().saveTask(task);
        wakeService("_NEW_TASKS");
        return task.id;
    }

    /**
     * Every task is saved before one wake-up. If a save throws, the tasks saved earlier stay
     * stored but the service is not woken.
     */
    public void enqueue(List<DownloadTask> tasks) throws Exception {
        for (DownloadTask task : tasks) {
            ServiceAccessors.getDownloadService().saveTask(task);
        }
        wakeService("_NEW_TASKS");
    }

    /**
     * raisePriority and setPriority store the same value. Only the action differs, telling the
     * service whether priority went up or down.
     */
    public void raisePriority(long taskId, int priority) {
        updatePriority(taskId, priority);
        wakeService("_INCREASE_PRIORITY");
    }

    public void setPriority(long taskId, int priority) {
        updatePriority(taskId, priority);
        wakeService("_DECREASE_PRIORITY");
    }

    /**
     * The row is written first; a running task's in-memory copy then takes the value under the
     * lock, so the live run sees it without a reload.
     */
    private void updatePriority(long taskId, int priority) {
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        repository().updateTasks(values, taskId);
        synchronized (this) {
            DownloadTask task = this.runningTasks.get(taskId);
            if (task != null) {
                task.priority = priority;
            }
        }
    }

    /**
     * Tells the threads of the running task to stop: 1 paused (193), 2 removed (490), 3 back to
     * the queue (190).
     */
    private synchronized void stopRunning(long taskId, int state) {
        // Does nothing for a task that is not running.
        DownloadTask task = this.runningTasks.get(taskId);
        if (task != null) {
            task.taskState.setState(state);
        }
    }

    /**
     * A task still in the queue stops with status 193 until it is resumed.
     */
    public void pauseTask(Long taskId) {
        stopRunning(taskId, 1);
        DownloadTask task = repository().queryById(taskId, DownloadTask.class);
        // Only a task past status 1 and still below 200 is marked paused, so a task waiting for
        // its urls, or one already finished, keeps its status.
        if (task != null && task.status != 1 && DownloadStatus.isActive(task.status)) {
            repository().updateTaskStatus(193, taskId);
        }
        wakeService("_PAUSE_TASKS");
    }

    /**
     * Pauses every task in the queue.
     */
    public void pauseAll() {
        // queryIds closes the cursor before the loop runs. Unlike pauseTask, there is no status
        // check and no service wake-up.
        List<Long> ids = queryIds(repository().queryPendingTasks());
        for (Long id : ids) {
            stopRunning(id, 1);
            repository().updateTaskStatus(193, id);
        }
    }

    public void resumeTask(Long taskId) {
        DownloadTask task = repository().queryById(taskId, DownloadTask.class);
        // Only a paused task (193) returns to pending (190). Other statuses are left alone, but
        // the service is woken either way.
        if (task != null && task.status == 193) {
            repository().updateTaskStatus(190, taskId);
        }
        wakeService("_RESUME_TASKS");
    }

    /**
     * The running tasks go back to the queue as pending (190).
     */
    public synchronized void stopAll() {
        // Only the in-memory state changes; no row is written here.
        for (DownloadTask task : this.runningTasks.values()) {
            task.taskState.setState(3);
        }
    }

    public void cancelTask(Long taskId) {
        removeDownloads(new Long[] { taskId });
    }

    /**
     * The tasks leave the queue: BackgroundService deletes them and their files.
     */
    public void removeDownloads(Long[] taskIds) {
        ContentValues values = new ContentValues();
        // control 2 is the removed state, which DownloadTask.update refuses to start.
        values.put("control", 2);
        repository().updateTasks(values, taskIds);
        for (Long taskId : taskIds) {
            stopRunning(taskId, 2);
        }
        wakeService("_REMOVE_TASKS");
    }

    /**
     * The tasks are downloaded again from the start: their pages are dropped and looked up anew.
     */
    public void resetDownloads(Long[] taskIds) {
        for (Long taskId : taskIds) {
            DownloadTask task = repository().queryById(taskId, DownloadTask.class);
            if (task != null) {
                // The task's page rows are found through their task_id column and deleted, so the
                // task has no pages left.
                repository().deleteAllEntities(repository().queryByField(task, DownloadFile.class, "task_id"));
            }
        }
        ContentValues values = new ContentValues();
        // Status 1 sends the tasks back through url lookup. The counters clear, and control and
        // deleted reset so that a removed task is queued again too.
        values.put("status", 1);
        values.put("num_requests_success", 0);
        values.put("num_failed", 0);
        values.put("reload_count", 0);
        values.put("deleted", 0);
        values.put("control", 0);
        repository().updateTasks(values, taskIds);
        wakeService("_NEW_TASKS");
    }

    private List<Long> queryIds(Cursor cursor) {
        List<Long> ids = new ArrayList<Long>();
        // The finally block closes the cursor even when reading throws.
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex("id")));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    /**
     * The count of tasks the user queued that are not finished yet.
     */
    public int getQueueSize() {
        return repository().countActiveTasks();
    }

    public synchronized void setConcurrentDownloads(int concurrentDownloads) {
        this.concurrentDownloads = concurrentDownloads;
    }

    /**
     * How many more normal-priority tasks may start now.
     */
    public synchronized int getAvailableQueueSize() {
        // Can be negative. Example: concurrency 2 with three running tasks (one of them a reader
        // task) gives -1, and update treats any value at or below 0 as full.
        return this.concurrentDownloads - this.runningTasks.size();
    }

    public synchronized void setFilter(QueryFilter filter) {
        this.activeFilter = filter;
    }

    /**
     * The part of the queue that goes first, or null for all of it.
     */
    public synchronized QueryFilter getActiveFilter() {
        return this.activeFilter;
    }

    /**
     * Whether tasks outside the active filter may download: not while the reader is open.
     */
    public boolean isBackgroundAllowed() {
        return !ReaderController.getInstance().isViewerActive();
    }

    public synchronized boolean isTaskActive(long taskId) {
        return this.runningTasks.containsKey(taskId);
    }

    /**
     * Called when a task's threads start.
     */
    public void startTask(DownloadTask task) {
        // The task is registered before the status write, so isActive is true from here and update
        // will not start it twice.
        synchronized (this) {
            this.runningTasks.put(task.id, task);
            this.progress.put(task.id, task.numRequestsSuccess);
        }
        // The in-memory status and the row are both set to 192 before the start broadcast.
        task.status = 192;
        repository().updateTaskStatus(192, task.id);
        DownloadReceiver.sendTaskStart(task.priority, task.status, task.id);
    }

    public synchronized void updateProgress(long taskId, int done) {
        this.progress.put(taskId, done);
    }

    /**
     * Called by the last thread of a task when it ends, whatever its result.
     */
    public void dequeueTask(int sourceId, int mangaId, long taskId, int status, int priority) {
        DownloadTask task;
        Integer done;
        synchronized (this) {
            // Both maps drop the task under one lock. For an id that was not running both are
            // null, and the broadcast reports 0 pages done.
            task = this.runningTasks.remove(taskId);
            done = this.progress.remove(taskId);
        }
        if (task != null) {
            // Set whatever the status, but getRetryDelay uses it only for status 194. Example: a
            // retryDelay of 30000 puts retryAt 30 seconds from now.
            task.retryAt = System.currentTimeMillis() + task.retryDelay;
        }
        logger.debug("DownloadScheduler", "task#" + taskId + " ended with status " + status);
        DownloadReceiver.sendTaskComplete(priority, status, taskId, done != null ? done : 0);
    }
}

/*
 * Runs download and scheduled-task work on background threads for an Android service whose start
 * commands carry an action string. handleIntent sorts each action into one or both of two worker
 * threads: one runs due scheduled tasks from the database, the other downloads, prepares and
 * cleans up download tasks. Each worker has a pending flag and a thread field, both guarded by the
 * service's own lock. A start command that arrives while a worker is running only sets that
 * worker's flag, and the running worker does another pass. When a worker finds its flag clear, it
 * clears its thread field and stops the service if no busy flag is set.
 */
package com.zalsavel.mangarock.android.lib.downloads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;
import com.zalsavel.mangarock.android.shaolin.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DownloadExecutor;
import unnamed.DownloadScheduler;
import unnamed.DownloadPathBuilder;
import unnamed.SystemFacade;
import unnamed.DownloadTask;
import unnamed.DiskFullException;
import unnamed.CollectionUtils;
import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.MapFactory;
import unnamed.Notifier;
import unnamed.NetworkChecker;
import unnamed.QueryFilter;
import unnamed.ReaderController;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.StorageTracker;
import unnamed.StorageUtils;

public class BackgroundService extends Service {

    /**
     * Non-null only while an update worker is running; the worker itself sets it back to null when
     * it exits, so handleIntent can decide whether to start a new one.
     */
    UpdateThread updateThread;
    private TaskRunnerThread taskThread;

    private Notifier notifier;

    /**
     * Set by handleIntent and cleared by the matching worker at the start of each pass, so a
     * request that arrives mid-pass causes exactly one more pass.
     */
    private boolean updatePending;
    private boolean taskPending;

    private StorageTracker storageTracker;

    Logger log = LoggerFactory.getLogger();

    SystemFacade executor;

    /**
     * Download tasks from earlier passes, keyed by task id, so later passes merge fresh database
     * rows into the same objects. downloadTasks drops ids that no longer come back from the query.
     */
    private Map<Long, DownloadTask> activeTasks = MapFactory.newMap();

    private String currentAction = null;

    /**
     * Collects every positive "completed_task_id" extra seen by handleIntent.
     */
    List<Long> completedTaskIds = new ArrayList<Long>();

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind through the Messenger, so their messages reach ServiceHandler rather than
        // LocalBinder.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("BackgroundService", "Service onCreate");

        // The executor is created only when none has been set yet, so a value assigned beforehand
        // is kept.
        if (executor == null) {
            executor = new DownloadExecutor(this);
        }

        notifier = new Notifier(this);
        storageTracker = StorageTracker.getInstance(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("BackgroundService", "Service onStart");
        handleIntent(intent);
        // Every start command goes through handleIntent first; the return value is whatever the
        // base Service returns.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        log.debug("BackgroundService", "BackgroundService onDestroy()");
        super.onDestroy();
    }

    /**
     * Matches one of the nine download actions exactly; these start the update worker.
     */
    private boolean isDownloadAction(final String action) {
        return "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_DECREASE_PRIORITY".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_INCREASE_PRIORITY".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_NEW_TASKS".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_PAUSE_TASKS".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_REMOVE_TASKS".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_RESUME_TASKS".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_TASK_COMPLETED".equals(action);
    }

    private boolean isResumeAction(final String action) {
        return "com.zalsavel.mangarock.android.lib.downloads.ACTION_RESUME".equals(action);
    }

    private boolean isRegisterGcmAction(final String action) {
        return "com.zalsavel.mangarock.android.lib.downloads.ACTION_REGISTER_GCM".equals(action);
    }

    private boolean isScheduleAction(final String action) {
        return "com.zalsavel.mangarock.android.lib.downloads.ACTION_SCHEDULE_TASK".equals(action)
            || "com.zalsavel.mangarock.android.lib.downloads.ACTION_RUN_SCHEDULED_TASKS".equals(action);
    }

    private void handleIntent(final Intent intent) {
        // A null intent leaves the action empty, so none of the action checks below match and no
        // worker starts.
        this.currentAction = intent != null ? intent.getAction() : "";
        // Only ids above zero are recorded; the -1 default and zero are ignored.
        long completedTaskId = (intent != null) ? intent.getLongExtra("completed_task_id", -1L)
            : -1L;
        if (completedTaskId > 0) {
            completedTaskIds.add(completedTaskId);
        }

        // A resume action matches both this check and the next one, so it wakes the scheduled-task
        // worker and the update worker.
        if (isScheduleAction(currentAction) || isResumeAction(currentAction) || isRegisterGcmAction(currentAction)) {
            synchronized (this) {
                taskPending = true;

                if (taskThread == null) {
                    taskThread = new TaskRunnerThread(currentAction);
                    taskThread.start();
                }
            }
        }

        // The thread is started through the executor rather than with start(), unlike the
        // scheduled-task worker above.
        if (isDownloadAction(currentAction) || isResumeAction(currentAction)) {
            synchronized (this) {
                updatePending = true;

                if (updateThread == null) {
                    updateThread = new UpdateThread(currentAction);
                    executor.startThread(updateThread);
                }
            }
        }
    }

    /**
     * Binds a newly seen task to this service and the executor, loads its files and headers, and
     * registers it in activeTasks under its id.
     */
    private DownloadTask attachTask(DownloadTask task, long now) throws Exception {
        task.attach(this, executor);
        task.setFiles(ServiceFactory.getInstance().getDownloadService().getFilesByTask(task));
        task.setHeaders(ServiceFactory.getInstance().getDownloadService().getHeadersByTask(task));
        activeTasks.put(task.id, task);
        return task;
    }

    /**
     * Combines the existing in-memory task with the fresh database row, reloads files and headers,
     * and stores the merged object under the id, replacing the old entry.
     */
    private DownloadTask mergeTask(DownloadTask task, DownloadTask info, long now) throws Exception {
        task = DownloadTask.merge(task, info);
        task.setFiles(ServiceFactory.getInstance().getDownloadService().getFilesByTask(task));
        task.setHeaders(ServiceFactory.getInstance().getDownloadService().getHeadersByTask(task));
        activeTasks.put(task.id, task);
        return task;
    }

    /**
     * A task whose status is 192 has it set to 490 before it is dropped from activeTasks.
     */
    private void removeTask(long id) {
        DownloadTask task = activeTasks.get(id);
        if (task.status == 192) {
            task.status = 490;
        }

        activeTasks.remove(task.id);
    }

    /**
     * The workers consult this before calling stopSelf, so the service keeps running while any of
     * the three flags is set.
     */
    synchronized boolean isBusy() {
        return updating || downloading || preparing;
    }

    synchronized void setDownloading(boolean state) {
        downloading = state;
    }

    synchronized void setUpdating(boolean state) {
        updating = state;
    }

    boolean downloading = false;
    boolean updating = false;
    boolean preparing = false;

    /**
     * Sets a one-shot wakeup broadcast to DownloadReceiver, timed from the executor's clock plus
     * the delay. For example, a clock of 1000000 and a delay of 30000 give a wakeup at 1030000 ms.
     */
    private void scheduleRetry(long delay) {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            log.error("BackgroundService", "couldn't get alarm manager");
            return;
        }

        log.info("BackgroundService", "scheduling retry in " + delay + "ms");

        Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
        intent.setClassName(App.getContext().getPackageName(),
            DownloadReceiver.class.getName());
        alarms.set(AlarmManager.RTC_WAKEUP, executor.currentTimeMillis() + delay,
            PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT));
    }

    /**
     * Runs due scheduled tasks, rescanning the whole table until the next task is not yet due,
     * then deletes the finished ones.
     */
    class TaskRunnerThread extends Thread {

        private String action;

        TaskRunnerThread(String action) {
            super("Download Service");
            this.action = action;
        }

        /**
         * The task_name column holds a class name that is instantiated reflectively, so that class
         * needs an accessible no-argument constructor. Any reflection failure, or a class that is
         * not a ScheduledTask, returns null.
         */
        private ScheduledTask readTask(Cursor cursor) {
            ScheduledTask task = null;
            String taskName = cursor.getString(cursor.getColumnIndex("task_name"));

            try {
                // For example, a row naming a class that cannot be loaded is caught as
                // ClassNotFoundException, so null is returned and the caller treats the row as
                // invalid.
                task = ((ScheduledTask) Class.forName(taskName).newInstance()).fromCursor(cursor);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            return task;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            setUpdating(false);
            while (true) {
                log.debug("BackgroundService", "Keep BackgroundThread running!!!");

                // The check and the flag reset share the service lock with handleIntent, so a
                // request can't be lost between them.
                synchronized (BackgroundService.this) {
                    if (taskThread != this) {
                        throw new IllegalStateException("multiple BackgroundThread in BackgroundService");
                    }

                    // With no request pending, the worker clears its own field before returning,
                    // so the next start command creates a new worker.
                    if (!taskPending) {
                        // no more tasks being scheduled.
                        taskThread = null;
                        if (!isBusy()) {
                            stopSelf();
                        }

                        return;
                    }

                    // lets scan the database
                    taskPending = false;
                }

                Cursor scheduledTasksCursor = null;
                // Finished or invalid tasks from every rescan in this pass are gathered here and
                // deleted in one call after the scans end.
                List<ScheduledTask> completedTasks = new ArrayList<ScheduledTask>();
                boolean lastTask = false;
                // The table is rescanned while executing tasks leaves another task already due;
                // lastTask ends the loop.
                while (!lastTask) {
                    try {
                        ScheduledTask task;
                        scheduledTasksCursor = ServiceFactory.getInstance().getScheduledTaskService().queryAllTasksCursor();
                        if (scheduledTasksCursor.getCount() > 0) {
                            log.verbose("BackgroundService", "Scanning through all scheduled tasks...");
                            scheduledTasksCursor.moveToFirst();
                            while (!scheduledTasksCursor.isAfterLast()) {
                                task = readTask(scheduledTasksCursor);

                                // dropping off invalid and completed tasks
                                if (task == null
                                    || (task.isCompleted() && !task.canRepeat())) {
                                    // An unreadable row gets a placeholder task carrying only the
                                    // row id, so the delete step can still remove it.
                                    if (task == null) {
                                        task = new ScheduledTask();
                                        task.mId = scheduledTasksCursor.getLong(
                                            scheduledTasksCursor.getColumnIndex("id"));
                                    }
                                    completedTasks.add(task);
                                    scheduledTasksCursor.moveToNext();
                                    continue;
                                }

                                long now = System.currentTimeMillis();
                                // Tasks that are not yet due are left untouched and only skipped
                                // over.
                                if (task.isReadyToStart(now)) {
                                    try {
                                        task.execute();
                                        task.mStatus = 100;
                                    } catch (Exception e) {
                                        // determine error code
                                        task.determineErrorStatus(e);
                                    } finally {
                                        // This runs after success or failure, so a task that
                                        // errored and cannot repeat is also queued for deletion.
                                        if (task.isCompleted() && !task.canRepeat()) {
                                            // no repeat task
                                            completedTasks.add(task);
                                        }

                                        // postExecute and addTask run in the finally block, so the
                                        // stored status reflects the error status after a failure
                                        // as well.
                                        task.postExecute(now);

                                        // update current task status
                                        ServiceFactory.getInstance().getScheduledTaskService().addTask(task);
                                    }
                                }

                                scheduledTasksCursor.moveToNext();
                            }

                            // retrieve new first task
                            task = ServiceFactory.getInstance().getScheduledTaskService().getNextTask();
                            // Scanning stops when no task remains or the earliest one lies in the
                            // future. For example, a next timestamp 60000 ms ahead ends the loop,
                            // and scheduleNext receives that task. A null task is also passed to
                            // scheduleNext.
                            if (task == null || task.mTimestamp > System.currentTimeMillis())
                                lastTask = true;

                            if (lastTask) {
                                log.verbose("BackgroundService", "Finish scanning all scheduled tasks...");
                                ServiceFactory.getInstance().getScheduledTaskService().scheduleNext(task);
                            }
                        } else {
                            lastTask = true;
                        }
                    } catch (Exception e) {
                        // A failing service call ends this scan; the runner goes on to its
                        // pending check, so the next start command finds no stale taskThread.
                        log.error("BackgroundService", "Errors happened when scanning scheduled tasks");
                        log.error(e.getMessage());
                        lastTask = true;
                    } finally {
                        if (scheduledTasksCursor != null && !scheduledTasksCursor.isClosed()) {
                            scheduledTasksCursor.close();
                        }
                    }
                }

                // perform clean up
                if (completedTasks.size() > 0) {
                    // Deletion runs once per pass, after every rescan, so a completed task may be
                    // read again in a later rescan of the same pass.
                    ServiceFactory.getInstance().getScheduledTaskService().deleteTasks(completedTasks);
                }
            }
        }
    }


    class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    log.info("Adding client: " + msg.replyTo);
                    // Message code 1 registers the sender's reply Messenger in clients; any other
                    // code goes to the default Handler behaviour.
                    clients.add(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private final IBinder binder = new LocalBinder();
    private ArrayList<Messenger> clients = new ArrayList<Messenger>();
    /**
     * The handler is built on the thread that constructs the service, which is where client
     * messages are delivered.
     */
    final Messenger messenger = new Messenger(new ServiceHandler());

    public class LocalBinder extends Binder {
    }

    class UpdateThread extends Thread {

        private String queueAction;
        long currentTime;

        /**
         * Holds the shortest positive retry delay found in this pass; Long.MAX_VALUE means no
         * retry alarm is needed.
         */
        private long nextRetryDelay = Long.MAX_VALUE;

        private void prepareTasks(int queueSize) throws Exception {
            // At most three normal-priority tasks are prepared per call, and fewer when the free
            // queue space is smaller. For example, a queueSize of 5 gives 3, and a queueSize of 2
            // gives 2.
            int batchSize = Math.min(queueSize, 3);
            Cursor cursor = null;
            boolean done = false;
            QueryFilter activeFilter = DownloadScheduler.getInstance().getActiveFilter();
            try {
                cursor = ServiceAccessors.getDownloadService().queryTasksToPrepare(activeFilter);
                // When the active filter matches no rows, the query is run again without a filter.
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    cursor = ServiceAccessors.getDownloadService().queryTasksToPrepare(null);
                }

                cursor.moveToFirst();
                List<DownloadTask> newTasks = new ArrayList<DownloadTask>();
                while (!cursor.isAfterLast() && !done) {
                    setDownloading(true);

                    // info for current task
                    DownloadTask info = new DownloadTask().fromCursor(cursor);
                    // The batch limit is checked only when a priority-1 row is reached, against
                    // all tasks prepared so far. Rows of other priorities are prepared without a
                    // limit. For example, with a batch of 3 and three tasks already prepared, the
                    // next priority-1 row ends the loop before it is prepared.
                    if (info.priority == 1) {
                        done = newTasks.size() >= batchSize;
                    }

                    if (done) break;

                    boolean sourceReloaded = false;
                    try {
                        List<String> urls = ServiceFactory.getInstance().getChapterService().
                            getPageUrls(info.chapterId, info.sourceId);

                        // URL list contains error - reload from backend server
                        if (CollectionUtils.isNullOrEmpty(urls)) {
                            // An empty or missing stored URL list triggers a fetch from the
                            // chapter service, and the task's reload count is raised by one.
                            log.verbose("BackgroundService", "Auto-reload task#" + info.id +
                                " of chapter " + info.chapterName + " due to empty url list");
                            sourceReloaded = true;
                            urls = ServiceAccessors.getChapterService().fetchPageUrls(info.chapterId, info.sourceId);
                        }

                        // get full path of the downloaded chapter
                        String storagePath = DownloadPathBuilder.buildPath(info.sourceId, info.mangaId,
                            info.chapterName, info.chapterId, false);
                        // The prepared task is rebuilt from the URL list and storage path, then
                        // keeps the database row's id so updateTask writes to the same record.
                        DownloadTask newTask = DownloadTask.create(urls, info.chapterName, info.chapterId,
                            info.mangaId, info.sourceId, storagePath);

                        // update some important info from database
                        // to newTask
                        newTask.id = info.id;
                        newTask.reloadCount += sourceReloaded ? 1 : 0;
                        ServiceAccessors.getDownloadService().updateTask(newTask);

                        newTasks.add(newTask);
                    } catch (DiskFullException dfe) {
                        // in case of sdcard full, skip preparing
                    } catch (Exception e) {
                        // Failures other than a full disk end the batch only when the connection
                        // state is not 1. Otherwise that row is skipped and the loop moves on.
                        int netCheck = NetworkChecker.getConnectionState(true, true);
                        if (netCheck != 1) {
                            // for network error, stop preparing other tasks
                            log.error("BackgroundService", "Stop preparing tasks due to network error");
                            done = true;
                            break;
                        }
                    } finally {
                        cursor.moveToNext();
                    }
                }

                log.debug("BackgroundService", "Prepared " + newTasks.size() +
                    " tasks for download.");
                // Every task prepared before the loop ended is handed to the scheduler together,
                // including when a network failure stopped the loop early.
                DownloadScheduler.getInstance().enqueue(newTasks);
            } finally {
                cursor.close();
            }
        }

        private int downloadTasks() throws Exception {
            // Returns the free queue space left after this scan; prepareTasks uses it to size its
            // batch.
            nextRetryDelay = Long.MAX_VALUE;
            // Starts with every known id; each id seen in the query is removed, and whatever
            // remains is dropped from activeTasks afterwards.
            Set<Long> extraTasks = new HashSet<Long>(activeTasks.keySet());
            int queueSize = DownloadScheduler.getInstance().getAvailableQueueSize();
            Cursor cursor = null;
            boolean activeTasksOnly = true;
            boolean stopExecuting = false;
            QueryFilter filter = DownloadScheduler.getInstance().getActiveFilter();

            try {
                cursor = ServiceAccessors.getDownloadService().queryTasksToDownload(filter);
                // With no filtered rows, the unfiltered query runs and activeTasksOnly becomes
                // false. If either query is empty, the method returns early with the initial queue
                // size and nothing is removed from activeTasks.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    if (filter != null) {
                        activeTasksOnly = false;
                        cursor = ServiceAccessors.getDownloadService().queryTasksToDownload(null);
                        if (cursor.getCount() == 0) {
                            cursor.close();
                            return queueSize;
                        }
                    } else {
                        return queueSize;
                    }
                }

                cursor.moveToFirst();
                while (!cursor.isAfterLast() && !stopExecuting) {
                    DownloadTask info = new DownloadTask().fromCursor(cursor);
                    // Marks this id as still present, so it survives the removal pass below.
                    extraTasks.remove(info.id);

                    // reuse the active task to avoid storing
                    // read/write directly to db
                    DownloadTask task = activeTasks.get(info.id);

                    try {
                        // A known task is merged with its fresh row; an unknown one is attached
                        // and added to activeTasks.
                        if (task != null) {
                            task = mergeTask(task, info, currentTime);
                        } else {
                            task = attachTask(info, currentTime);
                        }

                        // A task needing a reload fetches its URLs again. Its pages are replaced
                        // only if the fetch returns entries, but the raised reload count is saved
                        // either way.
                        if (task.needsReload()) {
                            log.verbose("BackgroundService", "Auto-reload task#" + task.id +
                                " of chapter " + task.chapterName);

                            List<String> urls = ServiceAccessors.getChapterService().fetchPageUrls(task.chapterId, task.sourceId);
                            task.reloadCount += 1;

                            if (!CollectionUtils.isNullOrEmpty(urls)) {
                                ServiceAccessors.getDownloadService().replacePages(task, urls);
                            }

                            ServiceAccessors.getDownloadService().updateTask(task);
                        }

                        task.update(currentTime, storageTracker, currentAction);

                        if (task.isActive()) setDownloading(true);

                        // A delay of 0 keeps the service busy for an immediate retry. A positive
                        // delay lowers nextRetryDelay when it is smaller, and a negative one is
                        // ignored. For example, delays of 5000, 2000 and -1 leave 2000.
                        long delay = task.getRetryDelay(currentTime);
                        if (delay == 0) {
                            // need an immediate retry
                            setDownloading(true);
                        } else if ((delay > 0) && (delay < nextRetryDelay)) {
                            nextRetryDelay = delay;
                        }
                    } catch (Exception ex) {
                        log.error("BackgroundService", "Error while processing task#" +
                            info.id + ": " + ex.getMessage());
                    }

                    // Rows from the filtered query always use the scheduler's free space. Rows
                    // from the unfiltered fallback use it only when background downloads are
                    // allowed, and count as 0 otherwise.
                    queueSize = activeTasksOnly ?
                        DownloadScheduler.getInstance().getAvailableQueueSize() : DownloadScheduler.getInstance().isBackgroundAllowed() ?
                        DownloadScheduler.getInstance().getAvailableQueueSize() : 0;

                    // a normal-priority task stops the scan once the queue is full or the network is down
                    if (info.priority == 1) {
                        // Lower- or higher-priority rows never stop the scan; only a priority-1
                        // row can end it when there is no queue space or the connection state is
                        // not 1.
                        stopExecuting = queueSize <= 0 ||
                            (NetworkChecker.getConnectionState(true, true) != 1);
                    }

                    cursor.moveToNext();
                }

                cursor.close();
                // Tasks in memory that no longer appear in the query are removed, together with
                // their status handling in removeTask.
                for (long oldTaskId : extraTasks) {
                    removeTask(oldTaskId);
                }

                log.debug("BackgroundService", "Available queue size after queuing: " +
                    queueSize);
            } finally {
                cursor.close();
            }

            return queueSize;
        }

        private void showNotifications() {
            log.verbose("BackgroundService", "Showing notifications...");

            int globalQueueSize = DownloadScheduler.getInstance().getQueueSize();
            int downloadingQueueSize = ServiceAccessors.getDownloadService().countDownloads();
            // Progress is the number of tasks in the global queue minus those in the download
            // table's count, out of the global queue. For example, 8 queued and 3 counted give 5
            // of 8.
            notifier.notifyProgress(globalQueueSize - downloadingQueueSize, globalQueueSize);
        }

        public UpdateThread(String action) {
            super("Download Service");
            this.queueAction = action;
        }

        private void runUpdateLoop() throws Exception {
            setDownloading(false);

            // Cleared before the first pass so that an immediate exit schedules no retry alarm.
            nextRetryDelay = Long.MAX_VALUE;

            while (true) {
                synchronized (BackgroundService.this) {
                    if (updateThread != this) {
                        throw new IllegalStateException("multiple UpdateThreads in BackgroundService");
                    }
                    if (!updatePending) {
                        log.debug("BackgroundService", "No pending updates. Killing UpdateThread...");
                        updateThread = null;
                        if (!isBusy()) {
                            log.debug("BackgroundService", "UpdateThread: Can stop service now");
                            stopSelf();
                        }

                        if (nextRetryDelay != Long.MAX_VALUE) {
                            scheduleRetry(nextRetryDelay);
                        }

                        return;
                    }
                    updatePending = false;
                }

                // Each pass holds the activeTasks lock while downloading, preparing, notifying and
                // cleaning up.
                synchronized (activeTasks) {
                    // pause active download tasks when resuming download
                    // and the reader is not active
                    if (isResumeAction(queueAction)
                        && !ReaderController.getInstance().isViewerActive()) {
                        DownloadScheduler.getInstance().pauseAll();
                    }

                    // The time is read once per pass, so every task in the pass is compared
                    // against the same moment.
                    currentTime = executor.currentTimeMillis();
                    setDownloading(false);
                    nextRetryDelay = Long.MAX_VALUE;
                    // Downloads are scanned before preparing, so prepareTasks receives the queue
                    // space left over.
                    int queueSize = downloadTasks();
                    int netCheck = NetworkChecker.getConnectionState(true, true);
                    if (netCheck == 1) {
                        prepareTasks(queueSize);
                    }

                    // determine the state of the downloading queue
                    for (DownloadTask task : activeTasks.values()) {
                        // Any deleted task still in memory marks the service as busy, so it is not
                        // stopped before cleanup removes that task.
                        if (task.deleted) {
                            setDownloading(true);
                            break;
                        }
                    }

                    showNotifications();
                    cleanupDatabase();
                }
            }
        }

        private void cleanupDatabase() throws Exception {
            log.verbose("BackgroundService", "Performing cleanup in background...");
            Cursor scheduleCursor = null;
            int count = 0;
            try {
                scheduleCursor = ServiceAccessors.getDownloadService().queryDeletedTasks();
                scheduleCursor.moveToFirst();
                while (!scheduleCursor.isAfterLast()) {
                    DownloadTask info = new DownloadTask().fromCursor(scheduleCursor);
                    if (DownloadScheduler.getInstance().isTaskActive(info.id)) {
                        scheduleCursor.moveToNext();
                        continue;
                    }

                    info.setFiles(ServiceFactory.getInstance().getDownloadService().getFilesByTask(info));
                    info.setHeaders(ServiceFactory.getInstance().getDownloadService().getHeadersByTask(info));

                    // Only rows that are deleted, or whose state is 2, are removed with their
                    // folder; tasks the scheduler still reports as active were skipped above.
                    if (!info.deleted && info.state != 2) {
                        scheduleCursor.moveToNext();
                        continue;
                    }

                    ServiceFactory.getInstance().getDownloadService().deleteTask(info);
                    StorageUtils.deleteFile(info.folderPath);
                    ++count;

                    // At most ten rows are removed per pass. If the cursor holds more rows than
                    // were deleted, another pass is requested. For example, 25 rows with the first
                    // ten deleted leave updatePending set.
                    if (count >= 10) {
                        if (count < scheduleCursor.getCount()) {
                            // can schedule more task
                            updatePending = true;
                        }

                        break;
                    }

                    scheduleCursor.moveToNext();
                }
            } finally {
                scheduleCursor.close();
            }
        }

        @Override
        public void run() {
            // Any exception ends the pass loop and the thread after it is logged and cleared.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                // The whole loop runs inside this try, so an exception from any pass ends the
                // thread.
                runUpdateLoop();
            } catch (Exception e) {
                log.error("BackgroundService", "Errors happened when running UpdateThread");
                log.error(e.getMessage());
                // The next start command must be able to start a new thread.
                synchronized (BackgroundService.this) {
                    updateThread = null;
                }
            }
        }
    }
}

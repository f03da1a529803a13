/*
 * Holds one chapter download both as a stored row and as a live run. The static factories build
 * new tasks from page urls. merge reconciles a tracked task with a freshly read row. update
 * decides whether to start a run: it registers the task with DownloadScheduler and launches two
 * DownloadThreads that share a PendingRequestQueue and a DownloadTaskState. Whether a task is
 * running is never stored on the task itself; isActive asks the scheduler, so registration there
 * decides it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.util.List;

/**
 * The download of one chapter: a DownloadTask row, whose page requests (DownloadFile, table
 * Request) and request headers point back to it through task_id. status holds a DownloadStatus
 * code; state is the user's control (column control, 2 = removed); persisted marks a download the
 * user asked for, as opposed to the reader's own cache of a chapter.
 */
@DatabaseTable(tableName = "DownloadTask")
public class DownloadTask implements Entity {
    /**
     * Assigned by the database on create and 0 before that. isActive looks the task up in the
     * scheduler by this id.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public long id;
    @DatabaseField(columnName = "status")
    public int status;
    /**
     * Stored as column control. A value of 2 keeps update from starting the task.
     */
    @DatabaseField(columnName = "control")
    public int state;
    // 1 is the normal priority; the reader raises it for the chapter being read
    @DatabaseField(columnName = "priority")
    public int priority = 1;
    @DatabaseField(columnName = "deleted")
    public boolean deleted;
    @DatabaseField(columnName = "persisted")
    public boolean persisted;
    @DatabaseField(columnName = "source_id")
    public int sourceId;
    @DatabaseField(columnName = "manga_id")
    public int mangaId;
    @DatabaseField(columnName = "chapter_id")
    public int chapterId;
    @DatabaseField(columnName = "chapter_name")
    public String chapterName;
    @DatabaseField(columnName = "folder_path")
    public String folderPath;
    @DatabaseField(columnName = "num_requests_success")
    public int numRequestsSuccess;
    @DatabaseField(columnName = "progress")
    public int progress;
    @DatabaseField(columnName = "num_failed")
    public int numFailed;
    @DatabaseField(columnName = "reload_count")
    public int reloadCount;
    @DatabaseField(columnName = "reload_stage")
    public int reloadStage;
    @DatabaseField(columnName = "retry_delay")
    public int retryDelay;
    @DatabaseField(columnName = "error_msg")
    public String errorMessage;
    @DatabaseField(columnName = "user_agent")
    public String userAgent;
    @DatabaseField(columnName = "storage_type")
    public int storageType;
    @DatabaseField(columnName = "total_bytes")
    public long totalBytes;
    @DatabaseField(columnName = "page_info")
    public boolean pageInfo;

    // Filled from queryGroupProgress for the progress screen: the page count and whether the task
    // is the one running (status 192).
    public int totalCount;
    public boolean downloading;

    private List<DownloadFile> files;
    private List<RequestHeader> headers;

    // The engine's hold on the task while BackgroundService tracks it: the threads of one run
    // share taskState, and a task waiting to retry (194) starts again at retryAt.
    private static final int THREADS = 2;
    private Context context;
    private SystemFacade systemFacade;
    DownloadThread.DownloadTaskState taskState;
    /**
     * Wall-clock milliseconds. It has no DatabaseField, so it lives only in memory, and merge
     * carries it over to the replacing object.
     */
    long retryAt;
    private boolean expectedPause;

    /**
     * A download the user asked for, made once its page urls are known.
     */
    public static DownloadTask create(List<String> urls, String chapterName, int chapterId, int mangaId,
            int sourceId, String folderPath) {
        DownloadTask task = new DownloadTask();
        // Status 190 because the urls are already known, so the task skips status 1 and is ready
        // to start.
        task.status = 190;
        task.persisted = true;
        task.chapterName = chapterName;
        task.chapterId = chapterId;
        task.mangaId = mangaId;
        task.sourceId = sourceId;
        task.folderPath = folderPath;
        // setFiles links each numbered page back to this task.
        task.setFiles(DownloadFile.fromUrls(urls));
        return task;
    }

    /**
     * The reader's download of the chapter being read: priority 3.
     */
    public static DownloadTask createCurrentChapterTask(List<String> urls, String chapterName, int chapterId,
            int mangaId, int sourceId, String folderPath) {
        DownloadTask task = create(urls, chapterName, chapterId, mangaId, sourceId, folderPath);
        // persisted false marks it as the reader's cache rather than a download the user keeps.
        task.persisted = false;
        task.priority = 3;
        return task;
    }

    /**
     * The reader's prefetch of the next chapter: priority 2.
     */
    public static DownloadTask createNextChapterTask(List<String> urls, String chapterName, int chapterId,
            int mangaId, int sourceId, String folderPath) {
        // Built from the current-chapter task, so persisted stays false and only the priority
        // changes.
        DownloadTask task = createCurrentChapterTask(urls, chapterName, chapterId, mangaId, sourceId, folderPath);
        task.priority = 2;
        return task;
    }

    /**
     * context and systemFacade must be set before update, which hands them to the threads it
     * starts.
     */
    public void attach(Context context, SystemFacade systemFacade) {
        this.context = context;
        this.systemFacade = systemFacade;
    }

    /**
     * The tracked task updated from its stored row info. A running task keeps its run and takes
     * the user's changes; otherwise the row replaces it.
     */
    public static DownloadTask merge(DownloadTask task, DownloadTask info) {
        // While running, only priority, control and deleted are copied, so the live run keeps its
        // counters, files and taskState.
        if (task.isActive()) {
            task.priority = info.priority;
            task.state = info.state;
            task.deleted = info.deleted;
            return task;
        }
        // The row object takes over, getting the old engine references and retry time, since
        // neither is a stored column.
        info.attach(task.context, task.systemFacade);
        info.retryAt = task.retryAt;
        return info;
    }

    /**
     * The page urls must be fetched again: asked for (189), or never stored.
     */
    public boolean needsReload() {
        // Example: a task read back with no files gives true even at status 190.
        return status == 189 || CollectionUtils.isNullOrEmpty(files);
    }

    /**
     * True while the task's threads run.
     */
    public boolean isActive() {
        return DownloadScheduler.getInstance().isTaskActive(id);
    }

    /**
     * Starts the task's threads when it waits in the queue, the network can be used and the queue
     * has room (the reader's own tasks, above priority 1, always have room).
     */
    public void update(long now, StorageTracker storage, String action) {
        // getState is evaluated last, so the network is queried only for a task that passed every
        // other test. A retry delay of 0 means the wait is over.
        if (isActive() || deleted || state == 2 || status == 1 || status == 193 || !DownloadStatus.isActive(status)
                || getRetryDelay(now) > 0 || getState() != 1) {
            return;
        }
        // Example: with concurrency 2 and two tasks running, available is 0, so a priority 1 task
        // waits while a priority 3 reader task still starts.
        if (priority <= 1 && DownloadScheduler.getInstance().getAvailableQueueSize() <= 0) {
            return;
        }
        // A fresh taskState per run, so a stop state set on an earlier run's threads does not
        // carry over.
        taskState = new DownloadThread.DownloadTaskState(this, THREADS);
        // files must be non-null here; the queue is sized to the page count.
        PendingRequestQueue pending = new PendingRequestQueue(files.size());
        // Registered before any thread starts, so a thread that ends at once still finds the task
        // when dequeueTask runs.
        DownloadScheduler.getInstance().startTask(this);
        for (int i = 0; i < THREADS; i++) {
            // Each thread gets its index, 0 or 1, and all of them share pending and taskState.
            systemFacade.startThread(new DownloadThread(context, systemFacade, this, storage, pending, i, taskState));
        }
    }

    /**
     * Milliseconds until a task waiting to retry may start again, or -1 when it waits for nothing.
     */
    public long getRetryDelay(long now) {
        // Only a task waiting to retry and not running has a delay.
        if (status != 194 || isActive()) {
            return -1;
        }
        // Example: retryAt 10000 and now 7000 give 3000; now 12000 gives 0, which update takes as
        // ready.
        return Math.max(0, retryAt - now);
    }

    /**
     * The network state for downloading (NetworkChecker's codes, 1 usable).
     */
    public int getState() {
        return NetworkChecker.getConnectionState(true, true);
    }

    public String getStateMessage(int state) {
        // Codes other than 2, 5 and 6 fall to a generic text that carries the number.
        switch (state) {
            case 2:
                return "no network connection";
            case 5:
                return "roaming is not allowed";
            case 6:
                return "downloads are set to Wi-Fi only";
            default:
                return "network state " + state;
        }
    }

    public void setExpectedPause(boolean expectedPause) {
        this.expectedPause = expectedPause;
    }

    public void markCompleted() {
        progress = 100;
    }

    public List<DownloadFile> getFiles() {
        return files;
    }

    /**
     * The files are given this task, so that saving them writes their task_id.
     */
    public void setFiles(List<DownloadFile> files) {
        // The list is kept as given, not copied, and files added to it later are not linked to
        // this task.
        this.files = files;
        for (DownloadFile file : files) {
            file.task = this;
        }
    }

    public List<RequestHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<RequestHeader> headers) {
        this.headers = headers;
    }

    /**
     * Reads a row of a SELECT * over DownloadTask.
     */
    public DownloadTask fromCursor(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, so the cursor must carry every column
        // named here.
        id = cursor.getLong(cursor.getColumnIndex("id"));
        status = cursor.getInt(cursor.getColumnIndex("status"));
        state = cursor.getInt(cursor.getColumnIndex("control"));
        priority = cursor.getInt(cursor.getColumnIndex("priority"));
        // Booleans are stored as integers, and any nonzero value reads as true.
        deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        persisted = cursor.getInt(cursor.getColumnIndex("persisted")) != 0;
        sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
        mangaId = cursor.getInt(cursor.getColumnIndex("manga_id"));
        chapterId = cursor.getInt(cursor.getColumnIndex("chapter_id"));
        chapterName = cursor.getString(cursor.getColumnIndex("chapter_name"));
        folderPath = cursor.getString(cursor.getColumnIndex("folder_path"));
        numRequestsSuccess = cursor.getInt(cursor.getColumnIndex("num_requests_success"));
        progress = cursor.getInt(cursor.getColumnIndex("progress"));
        numFailed = cursor.getInt(cursor.getColumnIndex("num_failed"));
        reloadCount = cursor.getInt(cursor.getColumnIndex("reload_count"));
        reloadStage = cursor.getInt(cursor.getColumnIndex("reload_stage"));
        retryDelay = cursor.getInt(cursor.getColumnIndex("retry_delay"));
        errorMessage = cursor.getString(cursor.getColumnIndex("error_msg"));
        userAgent = cursor.getString(cursor.getColumnIndex("user_agent"));
        storageType = cursor.getInt(cursor.getColumnIndex("storage_type"));
        totalBytes = cursor.getLong(cursor.getColumnIndex("total_bytes"));
        pageInfo = cursor.getInt(cursor.getColumnIndex("page_info")) != 0;
        // Returns this, so a new DownloadTask can be filled and used in one expression.
        return this;
    }
}

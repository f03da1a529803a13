/*
 * Downloads the files of one download task with one or more worker threads, each pulling request
 * indices from a shared PendingRequestQueue and fetching them over an AndroidHttpClient. Control
 * runs from run through runDownload, executeRequest and performRequest: each response is streamed
 * into a ".temp" file, which is then synced, re-encoded as JPEG and renamed to its final path,
 * with progress written through the download service. RedirectException restarts a request,
 * RequestException ends one request, and TaskException ends the whole task. All threads of a task
 * share one DownloadTaskState that counts completed requests and reporting threads. Once the count
 * of reporting threads reaches the thread count, compare-and-set flags let cleanupTask and
 * finalizeDbUpdate run once, and run then dequeues the task and notifies BackgroundService.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.PowerManager;
import android.text.TextUtils;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;
import com.zalsavel.mangarock.android.shaolin.App;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Thread that downloads the pending requests of a download task.
 */
public class DownloadThread extends Thread {

    /**
     * Result and progress of one task, shared by all of its threads. Each thread reports exactly
     * once, through computeResult or setResult, and each report raises finishedCount. When
     * finishedCount equals the thread count given to the constructor, the task is finished. Every
     * report overwrites resultCode and statusMessage, so the values that cleanupTask stores come
     * from whichever thread reported last.
     */
    public static class DownloadTaskState {
        private DownloadTask task;
        public boolean started = false, finished = false; // if we're finished/started w/the download
        /**
         * resultCode starts at 491, the code computeResult gives for "Failed after reload", so a
         * task that never reports a result keeps a failure code.
         */
        public int resultCode, retryDelayMs = 0;
        public long taskId, lastRetryTime = -1, bytesDone = 0;
        public String statusMessage;
        /**
         * Guarded by lock. States 1, 2 and 3 count as paused or canceled. isPaused tests only for
         * 2.
         */
        public int state = 0;
        public boolean hasFailed = false;
        public int completedRequests = 0;
        public int failedRequests = 0;
        /**
         * Starts at Long.MAX_VALUE so the first positive retry delay replaces it. It stays at that
         * value when no request reported a positive delay.
         */
        public long minRetryAfter = Long.MAX_VALUE;
        public long maxRetryAfter = 0;
        /**
         * Snapshot of the task's file count taken at construction. computeResult compares
         * completedRequests against it.
         */
        private int totalRequests = 0;
        /**
         * expectedCount is the number of threads sharing this state. isAllDone compares
         * finishedCount with it.
         */
        private int finishedCount = 0, expectedCount = 0;

        /**
         * cleanupStarted and dbUpdateStarted are claimed with compareAndSet, so cleanup and the
         * chapter update run once even when several threads finish together. downloadComplete and
         * dbUpdateDone gate the later steps.
         */
        public AtomicBoolean cleanupStarted;
        public AtomicBoolean dbUpdateStarted;
        public AtomicBoolean dbUpdateDone;
        public AtomicBoolean downloadComplete;

        /**
         * The lock guards only state. completedRequests, failedRequests, resultCode and
         * finishedCount are guarded by the object's own monitor, which the synchronized methods
         * and the threads' counting hold.
         */
        public Object lock;

        public DownloadTaskState(DownloadTask task, int threadNum) {
            this.taskId = task.id;
            this.started = false;
            this.resultCode = 491;
            this.totalRequests = task.getFiles().size();
            this.task = task;
            this.finishedCount = 0;
            this.expectedCount = threadNum;
            this.cleanupStarted = new AtomicBoolean(false);
            this.dbUpdateStarted = new AtomicBoolean(false);
            this.downloadComplete = new AtomicBoolean(false);
            this.dbUpdateDone = new AtomicBoolean(false);
            this.lock = new Object();
        }

        /**
         * States 1, 2 and 3 are all checked under the same lock, so the test cannot see a state
         * that is half written.
         */
        public boolean isPausedOrCanceled() {
            synchronized ( lock ) {
                return state == 2 ||
                       state == 1 ||
                       state == 3;
            }
        }

        public boolean isPaused() {
            synchronized ( lock ) {
                return state == 2;
            }
        }

        public void setState(int state ) {
            synchronized ( lock ) {
                this.state = state;
            }
        }

        /**
         * Maps state 2 to 490, state 1 to 193, state 3 to 190 and any other state to 0. Every
         * caller reaches it after isPausedOrCanceled returned true.
         */
        private int stateToErrorCode(int state) {
            if ( state == 2 )
                return 490;
            else if ( state == 1 )
                return 193;
            else if ( state == 3 )
                return 190;
            else
                return 0;
        }

        public int getState() {
            synchronized ( lock ) {
                return state;
            }
        }

        /**
         * The method locks the object's own monitor. executeRequest also wraps the read of
         * completedRequests and this call in synchronized(taskState), so the read-then-increment
         * is atomic with respect to other threads.
         */
        public synchronized void setCompletedCount(int completedCount) {
            this.completedRequests = completedCount;
        }

        /**
         * Requires at least 90% of requests done, and guards against dividing by zero. For
         * example, 18 of 20 gives 0.9, which is true, and 17 of 20 gives 0.85, which is false.
         */
        private boolean hasReachedThreshold() {
            return ( totalRequests > 0 ) && ( (float)completedRequests / totalRequests >= 0.9F );
        }

        /**
         * Branches are checked in order: pause or cancel wins, then all done gives 200, then at
         * least 90% done gives 194 while task.numFailed is below 2 and 201 otherwise. Below 90% it
         * gives 194 while numFailed is below 2, then 189 for a first reload at reloadStage 1, else
         * 491. For example, 19 of 20 done with numFailed 2 gives 201, and 10 of 20 done with
         * numFailed 0 gives 194. With zero requests, only the last two branches can apply.
         */
        public synchronized void computeResult() {
            if ( isPausedOrCanceled() ) {
                resultCode = stateToErrorCode(getState());
                statusMessage = "Canceled or paused";
            } else if ( completedRequests == totalRequests && totalRequests > 0 ) { // completed
                resultCode = 200;
                statusMessage = "Success!!!";
            } else if ( hasReachedThreshold() ) {
                if ( task.numFailed < 2 )
                    {
                        resultCode = 194;
                        statusMessage = "Waiting to retry due to some request failures";
                    }
                else {
                    // classify as succeeded with failures
                    resultCode = 201;
                    statusMessage = "The download has completed with some failed requests but still considered successful";
                }
            } else if ( task.numFailed < 2 && totalRequests > 0 ) {
                resultCode = 194;
                statusMessage = "Waiting to retry due to some request failures";
            } else if ( task.reloadCount < 1 && task.reloadStage == 1 ) {
                resultCode = 189;
                statusMessage = "Need to reload URLs and restart download immediately";
            } else {
                resultCode = 491;
                statusMessage = "Failed after reload";
            }
            // This counts the calling thread as reported. It must run once per thread, or
            // isAllDone never becomes true.
            finishedCount++;
            // There is no delay once reloadStage is past 1 or the result counts as completed.
            // Otherwise the next attempt waits 10000 ms.
            if ( task.reloadStage > 1 ) {
                retryDelayMs = 0;
            } else if ( DownloadStatus.isCompleted(resultCode) ) {
                retryDelayMs = 0;
            } else {
                retryDelayMs = 10000;
            }
        }

        /**
         * Used on the abort paths. A pause or cancel still overrides the given code, and no retry
         * delay is set.
         */
        public synchronized void setResult(int resultCode, String statusMessage) {
            if ( isPausedOrCanceled() ) {
                this.resultCode = stateToErrorCode(getState());
                this.statusMessage = "Canceled or paused";
            } else {
                this.resultCode = resultCode;
                this.statusMessage = statusMessage;
            }
            finishedCount++;
            retryDelayMs = 0;
        }

        /**
         * The minimum ignores zero and negative delays. For example, delays of 0, 12000 and 5000
         * give a minimum of 5000 and a maximum of 12000.
         */
        public synchronized void recordRetryAfter(RequestState state) {
            if ( minRetryAfter > state.retryAfterMs && state.retryAfterMs > 0 )
                minRetryAfter = state.retryAfterMs;
            if ( maxRetryAfter < state.retryAfterMs )
                maxRetryAfter = state.retryAfterMs;
        }

        /**
         * Becomes true only after every thread of the task has called computeResult or setResult.
         */
        public boolean isAllDone() {
            return finishedCount == expectedCount;
        }

    } // END class DownloadTaskState


    /**
     * Header values of one response, filled by parseResponseHeaders. contentLength stays null when
     * Content-Length was missing or a Transfer-Encoding header was present.
     */
    static class ResponseHeaders {
        public String contentLength;
        public String contentDisposition;
        public String contentLocation;

        private ResponseHeaders() {
        }
    }


    /**
     * State for a single request.
     */
    static class RequestState {

        /**
         * Copies the stored fields of a DownloadFile, so a retry can start from the saved byte
         * counts and temp path. A null request leaves the defaults in place.
         */
        public RequestState(DownloadTask task, DownloadFile request) {
            this.requestId = task.id;
            if ( request != null ) {
                this.mimeType = request.mimeType;
                this.url = request.url;
                this.tempFilePath = request.filePath;
                this.totalBytes = request.totalBytes;
                this.currentBytes = request.currentBytes;
                this.status = request.status;
            }
        }

        public long requestId;
        public String mimeType; // detected by the Content-Type, or passed in by request
        public String url; // changes with redirects
        /**
         * Set only for 301 and 303 redirects in handleRedirect.
         */
        public String permanentUrl;
        public String tempFilePath; // temporary file path
        /**
         * Built by DownloadPathBuilder. For a new download, tempFilePath is this path plus
         * ".temp".
         */
        public String finalPath;
        public int status;
        public String errorMessage;

        /**
         * Set by 503 handling and by getRetryErrorCode. saveRequestState uses it to decide how
         * numfailed changes.
         */
        public boolean needsRetry = false;
        /**
         * Holds milliseconds once handleServiceUnavailable has converted the header's seconds.
         */
        public int retryAfterMs = 0;
        /**
         * handleRedirect refuses a further redirect once this reaches 5.
         */
        public int redirectCount = 0;
        public int consecutiveFailures = 0;
        public boolean hasData = false;  // If any data has really been downloaded in this request
        public String etag;
        public long totalBytes = -1;
        public long currentBytes = 0;
        /**
         * When true, addRequestHeaders sends Range and If-Match, 206 becomes the expected status,
         * and prepareDestination keeps the existing file.
         */
        public boolean continuingDownload = false;
        /**
         * Opened by prepareDestination or writeBytes and closed by closeOutputStream, which sets
         * it back to null.
         */
        public FileOutputStream outputStream;
    }


    /**
     * Thrown by handleRedirect after requestState.url has been moved to the new location.
     * executeRequest catches it and runs another pass with that URL.
     */
    class RedirectException extends Throwable {
        private RedirectException() {
        }
    }

    /**
     * The constructor extends the tag. For example, thread 2 of task 57 logs as
     * "DownloadThread#2-57".
     */
    private String logTag = "DownloadThread";
    private Logger logger = LoggerFactory.getLogger();
    DownloadTaskState taskState;
    private final Context context;
    private final DownloadTask task;
    /**
     * Shared by the task's threads. next() hands out an index, or a negative value when none is
     * left, and every index taken must be passed back to finish().
     */
    private PendingRequestQueue pendingRequests;
    private int threadIndex;
    /**
     * Replaced for every request taken from the queue.
     */
    RequestState requestState;
    private DownloadFile currentRequest;

    /**
     * When true, checkPausedOrCanceled also re-reads the task state through checkTaskState.
     * checkTaskState resets it to false.
     */
    private volatile boolean paused;
    private final StorageTracker storage;
    private final SystemFacade systemFacade;

    public DownloadThread(Context context,
                          SystemFacade systemFacade,
                          DownloadTask task,
                          StorageTracker storage,
                          PendingRequestQueue pendingRequests,
                          int number,
                          DownloadTaskState downloadTaskState) {
        this.context = context;
        this.systemFacade = systemFacade;
        this.task = task;
        this.storage = storage;
        this.pendingRequests = pendingRequests;
        this.threadIndex = number;
        // Adds the thread index and task id so that log lines from parallel threads can be told
        // apart.
        this.logTag += ( "#" + threadIndex + "-" + task.id );
        this.taskState = downloadTaskState;
    }

    /**
     * A user agent set on the task takes precedence over the shared default.
     */
    private String getUserAgent() {
        String userAgent = task.userAgent;
        if (userAgent != null) {
            return userAgent;
        } else {
            return DownloadUserAgent.userAgent;
        }
    }


    /**
     * Any exception from runDownload is logged and not rethrown, so the finally block always gets
     * to check whether this thread should dequeue the task.
     */
    @Override
    public void run() {
        // Lowers this thread to Android's background scheduling priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
            runDownload();
        } catch ( Exception e ) {
            logger.error(logTag, e.getMessage());
            logger.error(logTag, "Exception with thread#" + threadIndex);
        } finally {
            // Dequeues only after all threads have reported, cleanup has stored the result, and
            // the chapter update has finished.
            if ( taskState.isAllDone() && taskState.downloadComplete.get() &&
                taskState.dbUpdateDone.get() ) {
                logger.debug(logTag, "Dequeue-ing download task: " + task.id + ", chapter " + task.chapterName);
                try {
                    // A dequeue failure is logged, and the service update below is still sent.
                    DownloadScheduler.getInstance().dequeueTask(task.sourceId, task.mangaId, task.id, task.status, task.priority);
                } catch ( Exception e ) {
                    logger.error(e.getMessage());
                    logger.error("Exception when dequeuing the task#" + task.id + ", chapter " + task.chapterName);
                }
                // Asks BackgroundService to refresh its task list once this task has left the
                // scheduler.
                Intent intent = new Intent(context, BackgroundService.class);
                intent.setAction("com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE_UPDATE_TASKS");
                App.getContext().startService(intent);
            }
        }
    }

    /**
     * Store the request state into database.
     */
    private void saveRequestState(RequestState requestState, DownloadFile request) throws RequestException {
        // Sets numfailed to 0 when no retry is needed and to 1 when a retry follows partial data.
        // Otherwise it adds one to the stored count, so 2 becomes 3. The in-memory DownloadFile is
        // updated only after the database write succeeds. A failed write throws 491 and leaves the
        // DownloadFile unchanged.
        ContentValues requestDbValues = new ContentValues();
        requestDbValues.put("status", requestState.status);
        requestDbValues.put("errorMsg", requestState.errorMessage);
        requestDbValues.put("retry_after", requestState.retryAfterMs);
        if ( !requestState.needsRetry ) {
            requestDbValues.put("numfailed", 0);
        } else if ( requestState.hasData ) {
            requestDbValues.put("numfailed", 1);
        } else {
            requestDbValues.put("numfailed", request.numFailed + 1);
        }
        requestDbValues.put("current_bytes", requestState.currentBytes);
        requestDbValues.put("total_bytes", requestState.totalBytes);
        // Update request list
        try {
            ServiceFactory.getInstance().getDownloadService().updateRequest(request.id, requestDbValues);
        } catch ( Exception e ) {
            logger.error(logTag, e.getMessage());
            logger.error(logTag, "Exception while saving request state of request " + request.number );
            throw new RequestException(491, e.getMessage());
        }
        request.status = requestState.status;
        request.errorMessage = requestState.errorMessage;
        request.retryAfter = requestState.retryAfterMs;
        request.currentBytes = requestState.currentBytes;
        request.totalBytes = requestState.totalBytes;
        // Broadcasts the new request status together with the task's current completed count.
        DownloadReceiver.sendRequestUpdate(context, task.priority, task.id, request.id, request.url, request.status, taskState.completedRequests);
        logger.debug(logTag, taskState.completedRequests + " requests completed");
    }

    /**
     * Replaces a null message with an empty string before it is stored.
     */
    private void setRequestError(RequestState requestState, int error, String errorMsg) {
        requestState.status = error;
        requestState.errorMessage = errorMsg == null ? "" : errorMsg;
    }

    /**
     * Locks the same monitor as DownloadTaskState's synchronized methods. Each call adds one to
     * failedRequests, and adds one to completedRequests only when the request's status counts as
     * completed.
     */
    private void updateCompletedCount(DownloadFile request) {
        synchronized ( taskState ) {
            taskState.failedRequests += 1;
            taskState.completedRequests += ( DownloadStatus.isCompleted(request.status) ? 1 : 0 );
        }
    }

    /**
     * HttpGet rejects a malformed URL with IllegalArgumentException. Here that becomes a 400
     * RequestException, which ends this request only.
     */
    private HttpGet createHttpGet(String url) throws RequestException {
        try {
            return new HttpGet(url);
        } catch (IllegalArgumentException e) {
            throw new RequestException(400, e.getMessage());
        }
    }

    /**
     * A completed status or a file error is turned into a TaskException, which ends the whole
     * task, with a file error reported as 492. Any other status returns normally, and only the
     * current request is aborted.
     */
    private void checkStatusAbort(RequestState requestState) throws TaskException {
        if ( DownloadStatus.isCompleted(requestState.status) )
            throw new TaskException(requestState.status, requestState.errorMessage);

        if ( DownloadStatus.isFileError(requestState.status) )
            throw new TaskException(492,
                                    requestState.errorMessage);
    }

    /**
     * Repeats the request while redirects keep arriving, ends it on a RequestException, and
     * finalizes the file on success. The loop is bounded because handleRedirect throws 497 after 5
     * redirects. Other exceptions propagate to runDownload.
     */
    private void executeRequest(AndroidHttpClient client, DownloadFile request)
            throws TaskException, Throwable {
        int outcome = 0; // 0: try again, 1: succeeded, 2: aborted
        // Marks the stored request as running until saveRequestState writes the final status.
        request.status = 192;
        while ( outcome == 0 ) {
            if ( request.numFailed == 0 )
                logger.verbose(logTag, "Initiating request " + currentRequest.number + " " + currentRequest.url +
                         "of task " + task.id);
            else
                logger.verbose(logTag, "Retry-ing request " + currentRequest.number + " " + currentRequest.url +
                         " of task " + task.id + " the " + request.numFailed + " times");

            // The proxy is recomputed on every pass, because a redirect can change the URL and the
            // route it needs.
            ConnRouteParams.setDefaultProxy(client.getParams(),
                                            NetworkChecker.getPreferredProxy(context, requestState.url));
            HttpGet httpGet = null;
            try {
                httpGet = createHttpGet(requestState.url);
                performRequest(requestState, client, httpGet);
                outcome = 1;
            } catch ( RedirectException e ) {
                logger.debug(logTag, "Request " + request.number + " needs to be retried");
            } catch ( RequestException re ) {
                setRequestError(requestState, re.getCode(), re.getMessage());
                String error = "Aborting request " + request.number + ": " + requestState.errorMessage;
                logger.error(logTag, error);
                checkStatusAbort(requestState);
                outcome = 2;
            } finally {
                if (httpGet != null) {
                    // Aborting the HttpGet releases its connection, whether the pass ended in
                    // success, a redirect or an error.
                    httpGet.abort();
                }
            }
        }

        // The file is synced and renamed before status becomes 200. The later cleanupFailedRequest
        // sees a completed status and keeps the file instead of deleting it.
        if ( outcome == 1 ) {
            finalizeDownloadFile(requestState);
            requestState.status = 200;
            synchronized ( taskState ) {
                taskState.setCompletedCount(taskState.completedRequests + 1);
            }
            recordSuccessfulRequest();
            reportProgress();
        }
    }

    /**
     * Raises the task's success counter under the shared monitor, then writes it to the database.
     * Any exception from the write propagates to runDownload.
     */
    private void recordSuccessfulRequest() throws Exception {
        synchronized ( taskState ) {
            task.numRequestsSuccess += 1;
        }
        ContentValues values = new ContentValues();
        values.put("num_requests_success", task.numRequestsSuccess);
        ServiceAccessors.getDownloadService().updateTasks(values, new Long[] { task.id });
    }

    /**
     * A request already done is counted and returned to the queue without any network access.
     */
    private void skipDoneRequest(int requestIndex, DownloadFile request) throws RequestException {
        logger.debug(logTag, "Request number " + requestIndex + " already done");
        updateCompletedCount(request);
        onRequestTracked(taskState, requestState, null);
        pendingRequests.finish(requestIndex);
        reportProgress();
    }

    /**
     * Holds a wake lock and one HTTP client while working through the queue. It then computes this
     * thread's result, or records the abort code. The finally block always closes the client,
     * tries cleanup and releases the wake lock.
     */
    private void runDownload() throws Exception {
        AndroidHttpClient client = null;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        int requestIndex = -1;

        try {
            // A partial wake lock keeps the CPU running with the screen off until the finally
            // block below releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            wakeLock.acquire();
            if ( task.status == 189 ) {
                logger.info(logTag, "Reloading task " + task.id + ", chapter " + task.chapterName);
            } else if ( task.numFailed > 0 ) {
                logger.info(logTag, "Retry-ing task " + task.id + ", chapter " + task.chapterName + " the " +
                         task.numFailed + " times");
            } else {
                logger.info(logTag, "Initiating download for task " + task.id + ", chapter " + task.chapterName);
            }

            client = AndroidHttpClient.newInstance(getUserAgent(), context);
            // Connections time out after 30 s, and reads stall out after 60 s.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 60000);

            // Stops when the queue is empty or the shared state shows a pause or cancel.
            while ( (requestIndex = pendingRequests.next()) >= 0 &&
                    !taskState.isPausedOrCanceled() ) {
                DownloadFile request = task.getFiles().get(requestIndex);
                requestState = new RequestState(task, request);
                currentRequest = request;

                if ( request.isDone() ) {
                    skipDoneRequest(requestIndex, request);
                    continue;
                }

                // Starts at the 491 failure code, so any exit without success makes the cleanup
                // below treat the request as failed and delete its temp file.
                requestState.status = 491;
                try {
                    executeRequest(client, request);
                } finally {
                    logger.debug(logTag, "Request number " + request.number + "of task " + task.id + " completed");
                    // The cleanup steps always run in this order: close or delete files, persist
                    // state, record Retry-After, then release the index so the queue can finish.
                    cleanupFailedRequest(requestState);
                    saveRequestState(requestState, request);
                    taskState.recordRetryAfter(requestState);
                    pendingRequests.finish(requestIndex);
                }
            } // END while loop

            // Reached only when the loop ends without an exception. The abort paths report through
            // setResult instead.
            taskState.computeResult();
        } catch ( TaskException e ) {
            // A TaskException ends this thread's work, and its code becomes the reported result,
            // unless a pause or cancel overrides it.
            String error = "Aborting download task " + task.id + " " + task.chapterName + ": " + (e.getMessage() != null ? e.getMessage() : "");
            logger.error(logTag, error);
            if ( DownloadUserAgent.enableLogging )
                logger.warn(logTag, error, e);
            taskState.setResult(e.getCode(), e.getMessage());
        } catch ( Throwable t ) {
            // Any other throwable, such as a failed database write, reports 491.
            String error = "Exception for request number " + currentRequest.number + ": " +
                (t.getMessage() != null ? t.getMessage() : "");
            logger.warn(logTag, error, t);
            taskState.setResult(491, t.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
            // cleanupTask sits in its own try, so the wake lock is released even when saving the
            // task result throws.
            try {
                cleanupTask();
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
        // skipped when an exception escapes from the block above
        finalizeDbUpdate();
    }

    /**
     * Runs once per task: only after all threads reported, and only for the thread that wins
     * compareAndSet. If updateTaskResult throws, downloadComplete stays false, which blocks
     * finalizeDbUpdate and the dequeue in run.
     */
    private void cleanupTask() throws TaskException {
        if ( taskState.isAllDone() && taskState.cleanupStarted.compareAndSet(false, true) ) {
            logger.info(logTag, "Cleanup task");
            cleanupOnError(taskState);
            updateTaskResult(
                taskState.resultCode, taskState.started, taskState.retryDelayMs, taskState.statusMessage, taskState.state);
            taskState.downloadComplete.set(true);
        }
    }

    /**
     * Runs once, after cleanup has stored the result. Chapter download records are updated only
     * for a completed result, but dbUpdateDone is set either way, which lets run dequeue the task.
     */
    private void finalizeDbUpdate() throws Exception {
        if ( taskState.isAllDone() && taskState.downloadComplete.get() &&
             taskState.dbUpdateStarted.compareAndSet(false, true) ) {
            if ( DownloadStatus.isCompleted(taskState.resultCode) ) {
                ServiceFactory.getInstance().getChapterService().updateChapterDownloads(
                    task.mangaId, task.sourceId, task.chapterId, task.getFiles(), task.pageInfo);
            }
            taskState.dbUpdateDone.set(true);
            logger.debug(logTag, "update DB done.");
        }
    }

    /**
     * Fully execute a single download request - setup and send the request, handle the response,
     * and transfer the data to the destination file.
     */
    private void performRequest(RequestState requestState,
                                AndroidHttpClient client,
                                HttpGet request)
            throws BaseException, Throwable {
        // A 4096-byte buffer, reused for every chunk of this response.
        ResponseHeaders responseHeaders = new ResponseHeaders();
        byte data[] = new byte[4096];
        // Paths and headers are prepared before deciding whether any network traffic is needed.
        prepareTempFile(requestState, responseHeaders);
        addRequestHeaders(requestState, request); // Add header info
        // When the stored byte counts already match, for example 1500 of 1500, no request is sent,
        // and executeRequest treats the pass as a success.
        if ( requestState.currentBytes == requestState.totalBytes ) {
            logger.debug(logTag, "Skipping initiating request for download " +
                      currentRequest.number + "; already completed");
        }
        else {
            // Re-checks the task state just before the network call, so a pause set meanwhile
            // stops the request with 195 or 196.
            checkTaskState();
            HttpResponse response = executeHttp(requestState, client, request);
            checkResponseStatus(requestState, responseHeaders, response);

            if ( DownloadUserAgent.enableLogging )
                logger.trace(logTag, "received response for request " + currentRequest.url);

            prepareDestination(requestState, responseHeaders, response);
            InputStream entityStream = getResponseStream(requestState, response);
            readStream(requestState, responseHeaders, data, entityStream);
        }
    }

    /**
     * Passes only when the task state is 1. State 3 sets an expected pause and state 4 clears it,
     * and both throw 196. Any other state throws 195 with the task's message for that state.
     */
    private void checkTaskState() throws RequestException {
        int code = 196;
        paused = false;
        // check if the task is paused by user
        int es = task.getState();
        if ( es != 1 ) {
            if ( es == 3 ) {
                task.setExpectedPause(true);
            } else if ( es == 4 ) {
                task.setExpectedPause(false);
            } else {
                code = 195;
            }
            throw new RequestException(code, task.getStateMessage(es));
        }
    }

    // Read from response input stream and write to the destination file.
    private void readStream(RequestState requestState, ResponseHeaders responseHeaders,
                            byte[] data, InputStream entityStream)
            throws RedirectException, BaseException {
        // Loops until read returns -1 or an exception leaves. read may return fewer bytes than the
        // buffer holds, so 10000 bytes can arrive as 4096, 4096 and 1808, or in other splits.
        while ( true ) {
            int bytesRead = readChunk(requestState, responseHeaders, data, entityStream);
            if ( bytesRead == -1 ) { // success, end of stream already reached
                saveProgressToDb(requestState, responseHeaders);
                return;
            }

            // Marks that bytes arrived in this attempt, which later makes saveRequestState set
            // numfailed to 1 instead of raising it.
            requestState.hasData = true;
            writeBytes(requestState, data, bytesRead);
            requestState.currentBytes += bytesRead;
            onRequestTracked(taskState, requestState, responseHeaders);

            if ( DownloadUserAgent.enableDebug )
                logger.trace(logTag, "downloaded " + requestState.currentBytes + " for " + currentRequest.url );

            // Checked after every chunk, so a pause or cancel stops the transfer within one
            // buffer.
            checkPausedOrCanceled(requestState);
        }
    }

    /**
     * Without a temp path there is nothing to sync or rename.
     */
    private void finalizeDownloadFile(RequestState requestState) throws RequestException {
        if ( requestState.tempFilePath != null )
            syncAndRenameFile(requestState);
    }

    /**
     * Always closes the stream. For a request that did not complete, it deletes the temp file.
     * When a final path is known, it opens that path in append mode, creating it if absent,
     * appends one zero byte, and points tempFilePath at it.
     */
    private void cleanupFailedRequest(RequestState requestState) {
        closeOutputStream(requestState);
        if ( !DownloadStatus.isCompleted(requestState.status) ) {
            logger.debug(logTag, "cleanup failed request for " + currentRequest.number + " "
                      + requestState.tempFilePath + ", status: " + requestState.status);

            if ( requestState.tempFilePath != null ) {
                new File(requestState.tempFilePath).delete();
            }

            if ( requestState.finalPath != null ) {
                requestState.tempFilePath = requestState.finalPath;
                FileOutputStream retainedOutputStream = null;
                try {
                    retainedOutputStream = new FileOutputStream(requestState.tempFilePath, true);
                    retainedOutputStream.write(0);
                } catch ( FileNotFoundException e ) {
                    logger.error(logTag, "file " + requestState.tempFilePath + " not found: " + e);
                } catch ( IOException e ) {
                    logger.error(logTag, "IOException trying to write " + requestState.tempFilePath + ": " + e);
                } finally {
                    if (retainedOutputStream != null) {
                        try {
                            retainedOutputStream.close();
                        } catch (IOException e) {
                            logger.error(logTag, "IOException while closing file: " + requestState.tempFilePath + e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the temp file in append mode only to obtain a descriptor to fsync, and logs sync
     * failures. The close, re-encode and rename run only when the open succeeded, and afterwards
     * tempFilePath holds the final path.
     */
    private void syncAndRenameFile(RequestState requestState) {
        FileOutputStream syncedOutputStream = null;
        try {
            syncedOutputStream = new FileOutputStream(requestState.tempFilePath, true);
            syncedOutputStream.getFD().sync();
        } catch ( FileNotFoundException e ) {
            logger.error(logTag, "file " + requestState.tempFilePath + " not found: " + e);
        } catch ( SyncFailedException e ) {
            // ignore, since the download itself succeeded
            logger.error(logTag, "file " + requestState.tempFilePath + " sync failed: " + e);
        } catch ( IOException e ) {
            // ignore, since the download itself succeeded
            logger.error(logTag, "IOException trying to sync " + requestState.tempFilePath + ": " + e);
        } catch ( RuntimeException e ) {
            // ignore, since the download itself succeeded
            logger.warn(logTag, "exception while syncing file: ", e);
        } finally {
            if (syncedOutputStream != null) {
                try {
                    syncedOutputStream.close();
                    recompressImage(requestState.tempFilePath);
                    new File(requestState.tempFilePath).renameTo(new File(requestState.finalPath));
                    requestState.tempFilePath = requestState.finalPath;
                } catch ( IOException e ) {
                    // ignore, since download succeeded
                    logger.warn(logTag, "IOException while closing synced file: ", e);
                } catch ( RuntimeException e ) {
                    // ignore, since download succeeded
                    logger.warn(logTag, "exception while closing file: ", e);
                }
            }
        }
    }

    /**
     * The image is decoded as ARGB_8888 and overwritten in place as JPEG at quality 80 through an
     * 8192-byte buffer. I/O errors are swallowed. A file that does not decode is kept as it is.
     */
    private void recompressImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null for data it cannot decode, which leaves the file untouched.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return;
        }

        try {
            // Same path as the input. createNewFile does nothing for an existing file, and
            // FileOutputStream truncates it before the JPEG is written.
            File recompressedFile = new File(path.toString());
            recompressedFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(recompressedFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            bos.close();
            fos.close();
            // Frees the bitmap's pixel memory once it has been written.
            bitmap.recycle();
        } catch ( final FileNotFoundException e ) {
            e.printStackTrace();
        } catch ( final IOException ioe ) {}
    }

    // Close the output stream
    private void closeOutputStream(RequestState requestState) {
        // Setting the field to null after closing makes writeBytes reopen the file in append mode
        // on its next write.
        try {
            if ( requestState.outputStream != null ) {
                requestState.outputStream.close();
                requestState.outputStream = null;
            }
        } catch ( IOException e ) {
            if ( DownloadUserAgent.enableLogging )
                logger.trace(logTag, "exception when closing the file after download : " + e);
            // nothing can really be done if the file can't be closed
        }
    }

    /**
     * The shared task state is checked first and ends the whole task with the code from
     * stateToErrorCode. The per-task state is re-read only while the paused flag is set.
     */
    private void checkPausedOrCanceled(RequestState requestState)
            throws RequestException, TaskException {
        if ( taskState.isPausedOrCanceled() ) {
            requestState.status = 193;
            int suggestedCode = taskState.stateToErrorCode(taskState.getState());
            throw new TaskException(suggestedCode, "download paused or canceled");
        }
        // check if the task is paused by user again
        if ( paused )
            checkTaskState();
    }

    private void handleTaskState(DownloadTaskState state) {
    }

    /**
     * Passes the shared completed count, not a per-thread count, to the scheduler.
     */
    private void reportProgress() {
        DownloadScheduler.getInstance().updateProgress(task.id, taskState.completedRequests);
    }

    private void onRequestTracked(DownloadTaskState downloadTaskState, RequestState requestState,
                                  ResponseHeaders responseHeaders) throws RequestException {
    }

    /**
     * Opens the temp file in append mode when no stream is open, and reserves storage for the
     * chunk before writing it. On an IOException, the reservation is released if a stream existed,
     * and the failure becomes a 492 RequestException.
     */
    private void writeBytes(RequestState requestState, byte[] data, int bytesRead) throws BaseException {
        try {
            if ( requestState.outputStream == null )
                requestState.outputStream = new FileOutputStream(requestState.tempFilePath, true);

            storage.reserve(task.storageType, task.folderPath, bytesRead);
            requestState.outputStream.write(data, 0, bytesRead);
        } catch (IOException e) {
            if (requestState.outputStream != null) {
                try {
                    storage.release(task.storageType, task.folderPath, bytesRead);
                } catch ( DiskFullException e2 ) {
                    throw new RequestException(492, e.getMessage());
                }
            }
            e.printStackTrace();
            throw new RequestException(492, e.getMessage());
        } finally {
            // For storage type 0 the file is closed after every chunk, so each later chunk reopens
            // it in append mode.
            if (task.storageType == 0)
                closeOutputStream(requestState);
        }
    }

    // Save the final downloaded bytes size.  Throws exception if there is an unknown error when
    // saving the entry into the database
    private void saveProgressToDb(RequestState requestState, ResponseHeaders responseHeaders)
    throws DownloadException {
        // Without a Content-Length, the total is taken as the bytes actually received, so 52340
        // received gives a total of 52340. A failed write becomes a 491 DownloadException.
        ContentValues updateDbValues = new ContentValues();
        updateDbValues.put("current_bytes", requestState.currentBytes);
        if (responseHeaders.contentLength == null)
            updateDbValues.put("total_bytes", requestState.currentBytes);
        try {
            ServiceFactory.getInstance().getDownloadService().updateRequest(
                currentRequest.id, updateDbValues);
        } catch ( Exception e ) {
            logger.error(logTag, e.getMessage());
            logger.error("Exception handle end of stream, update request to DB");
            throw new DownloadException(491, e.getMessage());
        }
    }

    /**
     * True when some bytes have arrived, the request does not allow an unknown size, and no ETag
     * was received.
     */
    private boolean canResume(RequestState requestState) {
        return requestState.currentBytes > 0 && !currentRequest.allowUnknownSize && requestState.etag == null;
    }

    /**
     * Returns the byte count from read, or -1 at end of stream. On an IOException it first saves
     * the bytes received so far, then throws 194 when canResume holds, or else the code from
     * getRetryErrorCode.
     */
    private int readChunk(RequestState requestState, ResponseHeaders responseHeaders, byte[] data,
                          InputStream entityStream) throws RequestException {
        try {
            return entityStream.read(data);
        } catch ( IOException e ) {
            ContentValues values = new ContentValues();
            values.put("current_bytes", requestState.currentBytes);
            try {
                ServiceFactory.getInstance().getDownloadService().updateRequest(currentRequest.id, values);
            } catch ( Exception e2 ) {
                logger.error(logTag, e2.getMessage());
                logger.error(logTag, "Exception while read from response, updating request to DB");
                throw new RequestException(491, e2.getMessage());
            }

            if (canResume(requestState)) {
                // This download can't be resumed.
                String message = "while reading response: " + e.toString() + ", can't resume interrupted " +
                    "download with no ETag";
                throw new RequestException(194, message, e);
            }

            throw new RequestException(getRetryErrorCode(requestState), "while reading response: " +
                                       e.toString(), e);
        }
    }

    /**
     * Failing to open the body stream is treated like a read failure, with its code from
     * getRetryErrorCode.
     */
    private InputStream getResponseStream(RequestState requestState, HttpResponse response)
            throws RequestException {
        try {
            return response.getEntity().getContent();
        } catch (IOException ex) {
            throw new RequestException(getRetryErrorCode(requestState), "while getting entity: " +
                                       ex.toString(), ex);
        }
    }

    // Prepare the destination file to receive data.
    private void prepareDestination(RequestState requestState, ResponseHeaders responseHeaders,
                                    HttpResponse response) throws RequestException, TaskException {
        // A continued download appends to the file it already has. Only a new download parses
        // headers, builds paths and opens a fresh file.
        if (requestState.continuingDownload) {
            // Nothing to prepare when continuing a download.

        } else {
            // new download
            parseResponseHeaders(requestState, responseHeaders, response);

            try {
                // contentLength has already parsed as a number in parseResponseHeaders, so this
                // parse does not fail. A missing length is passed as 0.
                requestState.finalPath =
                    DownloadPathBuilder.buildFilePath(context,
                                                   currentRequest.url,
                                                   currentRequest.name,
                                                   requestState.mimeType,
                                                   task.folderPath,
                                                   responseHeaders.contentLength != null
                                                       ? Long.parseLong(responseHeaders.contentLength)
                                                       : 0L,
                                                   true);
                requestState.tempFilePath = requestState.finalPath + ".temp";
            } catch (BaseException e) {
                // A path that cannot be built ends the whole task, not just this request.
                throw new TaskException(e.getCode(), e.getMessage());
            }

            try {
                // Opening without append truncates any earlier content of the temp file.
                requestState.outputStream = new FileOutputStream(requestState.tempFilePath);
            } catch (FileNotFoundException exc) {
                throw new RequestException(492,
                                           "while opening destination file: " + exc.toString(), exc);
            }
            if ( DownloadUserAgent.enableLogging )
                logger.trace(logTag, "writing " + currentRequest.url + " to " + requestState.tempFilePath);

            // Add it to the database.
            saveHeadersToDb(requestState, responseHeaders);

            // The task state is checked again after the database write and before any data is
            // read.
            checkTaskState();
        }
    }

    // Store the metadata of the file taken from the response headers.
    private void saveHeadersToDb(RequestState requestState, ResponseHeaders responseHeaders)
    throws RequestException {
        // Update the request file path and content-type.
        ContentValues updateDbValues = new ContentValues();
        // Stores the temp path, so a later attempt finds the temp file and prepareTempFile can
        // delete it.
        updateDbValues.put("file_name", requestState.tempFilePath);
        if (requestState.etag != null) {
            updateDbValues.put("etag", requestState.etag);
        }
        if (requestState.mimeType != null) {
            updateDbValues.put("mimetype", requestState.mimeType);
        }
        // The total comes from the DownloadFile, not from the Content-Length that was just parsed
        // into requestState.
        updateDbValues.put("total_bytes", currentRequest.totalBytes);

        try {
            ServiceFactory.getInstance().getDownloadService().updateRequest(currentRequest.id, updateDbValues);
        } catch ( Exception e ) {
            logger.error(logTag, e.getMessage());
            logger.error("Exception while update DB from headers, updating request to DB");
            throw new RequestException(491, e.getMessage());
        }
    }

    /**
     * Copies the headers into responseHeaders and requestState, keeping any mime type the request
     * already had. The size is required unless the request allows an unknown size: with no
     * Content-Length and no chunked Transfer-Encoding, it throws 495.
     */
    private void parseResponseHeaders(RequestState requestState, ResponseHeaders responseHeaders,
                                      HttpResponse response) throws RequestException {
        Header header = response.getFirstHeader("Content-Disposition");
        if (header != null) {
            responseHeaders.contentDisposition = header.getValue();
        }
        header = response.getFirstHeader("Content-Location");
        if (header != null) {
            responseHeaders.contentLocation = header.getValue();
        }

        if (requestState.mimeType == null) {
            header = response.getFirstHeader("Content-Type");
            if (header != null) {
                requestState.mimeType = header.getValue();
            }
        }
        header = response.getFirstHeader("ETag");
        if (header != null) {
            requestState.etag = header.getValue();
        }

        String transferEncoding = null;
        header = response.getFirstHeader("Transfer-Encoding");
        if (header != null) {
            transferEncoding = header.getValue();
        }

        // Any Transfer-Encoding header makes Content-Length ignored. A parsed length is stored in
        // both the request state and the task.
        if (transferEncoding == null) {
            header = response.getFirstHeader("Content-Length");
            if ( header != null ) {
                responseHeaders.contentLength = header.getValue();
                requestState.totalBytes = task.totalBytes = Long.parseLong(responseHeaders.contentLength);
            }
        } else {
            if ( DownloadUserAgent.enableDebug )
                logger.trace(logTag, "ignoring content-length because of xfer-encoding");
        }
        if ( DownloadUserAgent.enableDebug ) {
            logger.trace(logTag, "Content-Disposition: " + responseHeaders.contentDisposition );
            logger.trace(logTag, "Content-Length: " + responseHeaders.contentLength);
            logger.trace(logTag, "Content-Location: " + responseHeaders.contentLocation);
            logger.trace(logTag, "Content-Type: " + requestState.mimeType);
            logger.trace(logTag, "ETag: " + requestState.etag);
            logger.trace(logTag, "Transfer-Encoding: " + transferEncoding);
        }

        // Examples: Content-Length present gives false, and "chunked" with no length gives false.
        // Any other Transfer-Encoding with no length gives true.
        boolean noSizeInfo =
            responseHeaders.contentLength == null &&
            (transferEncoding == null || !transferEncoding.equalsIgnoreCase("chunked"));
        if (!currentRequest.allowUnknownSize && noSizeInfo) {
            throw new RequestException(495,
                                       "can't know size of download, giving up");
        }
    }

    // Check the HTTP response status and handle anything weird.
    private void checkResponseStatus(RequestState requestState, ResponseHeaders responseHeaders,
                                     HttpResponse response) throws DownloadException, Throwable {
        int statusCode = response.getStatusLine().getStatusCode();
        // 503 gets retry handling only while task.numFailed is below 2. After that it falls
        // through to handleHttpError.
        if ( statusCode == 503 && task.numFailed < 2 )
            handleServiceUnavailable(requestState, response);

        // handleRedirect throws unless the response has no Location header. In that case the code
        // below rejects the status as an error.
        if ( statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 )
            handleRedirect(requestState, response, statusCode);

        // A continued download must answer 206 Partial Content. Any other status, including a
        // plain 200, is an error.
        int expectedStatusCode = 200;
        if ( requestState.continuingDownload )
            expectedStatusCode = 206;
        if ( statusCode != expectedStatusCode )
            handleHttpError(requestState, responseHeaders, statusCode);
    }

    /**
     * Every branch returns a RequestException with the given status and message.
     */
    private Throwable createRequestException(RequestState requestState, int status, String message) {
        RequestException exception = null;
        if ( requestState.consecutiveFailures > 3 ) {
            exception = new RequestException(status, message);
        } else {
            switch ( status ) {
            case 489:
            case 493:
                exception = new RequestException(status, message);
                break;

            case 494:
                exception = new RequestException(status, message);
                break;

            default:
                exception = new RequestException(status, message);
                break;
            }
        }
        return exception;
    }

    // Handle an unexpected HTTP response as indication of a download error.
    private void handleHttpError(RequestState requestState, ResponseHeaders responseHeaders,
                                 int statusCode) throws DownloadException, Throwable {
        // 416 is thrown with its own code and the byte counts in the message.
        if (statusCode == 416) {
            // Range request failed
            String message = "Http Range request failure: totalBytes = "
                + requestState.totalBytes + ", bytes recvd so far: "
                + requestState.currentBytes;
            throw new RequestException(statusCode, message);
        } else {
            int status = statusCode;
            // Codes that DownloadStatus.isError accepts pass through unchanged. Other 3xx codes
            // become 493, a 200 for a continued download becomes 489, and anything else becomes
            // 494.
            if ( DownloadStatus.isError(statusCode) ) {
                status = statusCode;
            } else if ( statusCode >= 300 && statusCode < 400 ) {
                status = 493;
            } else if ( requestState.continuingDownload && statusCode == 200 ) {
                status = 489;
            } else {
                status = 494;
            }
            String message = "http error " + statusCode + ", mContinuingDownload: " + requestState.continuingDownload;
            throw createRequestException(requestState, status, message);
        }
    }

    /**
     * Allows 5 redirects, then the next one throws 497. Location is resolved against
     * currentRequest.url, and a redirect without a Location returns without doing anything.
     */
    private void handleRedirect(RequestState requestState, HttpResponse response,
                                int statusCode) throws RequestException, RedirectException {
        if ( DownloadUserAgent.enableDebug )
            logger.trace(logTag, "got HTTP redirect " + statusCode);
        if (requestState.redirectCount >= 5) {
            throw new RequestException(497,
                                       "too many redirects");
        }
        Header header = response.getFirstHeader("Location");
        if (header == null) {
            return;
        }
        if ( DownloadUserAgent.enableDebug )
            logger.trace(logTag, "Location :" + header.getValue());

        String newUri;
        try {
            newUri = new URI(currentRequest.url).resolve(new URI(header.getValue())).toString();
        } catch (URISyntaxException e) {
            if ( DownloadUserAgent.enableLogging ) {
                logger.debug(logTag, "Couldn't resolve redirect URI " +
                         header.getValue() + " for " + currentRequest.url);
            }
            throw new RequestException(495,
                                       "Couldn't resolve redirect URI");
        }
        // The count and the new URL are updated before throwing, so the next pass in
        // executeRequest uses the new URL.
        requestState.redirectCount++;
        requestState.url = newUri;
        if (statusCode == 301 || statusCode == 303) {
            // use the new URI for all future requests (should a retry/resume be necessary)
            requestState.permanentUrl = newUri;
        }
        throw new RedirectException();
    }

    /**
     * Always throws 194 and sets needsRetry. Retry-After is taken as seconds, clamped to 10..3600,
     * extended by a random 0..10 and converted to milliseconds. For example, "5" becomes 10, plus
     * 7, which gives 17000 ms. A negative value gives 0, and a non-numeric value leaves 0.
     */
    private void handleServiceUnavailable(RequestState requestState, HttpResponse response)
            throws RequestException {
        logger.info(logTag, "got HTTP response code 503");
        requestState.needsRetry = true;
        Header header = response.getFirstHeader("Retry-After");
        if (header != null) {
            try {
                if ( DownloadUserAgent.enableDebug )
                    logger.trace(logTag, "Retry-After :" + header.getValue());
                requestState.retryAfterMs = Integer.parseInt(header.getValue());
                if (requestState.retryAfterMs < 0) {
                    requestState.retryAfterMs = 0;
                } else {
                    if (requestState.retryAfterMs < 10) {
                        requestState.retryAfterMs = 10;
                    } else if (requestState.retryAfterMs > 3600) {
                        requestState.retryAfterMs = 3600;
                    }
                    // nextInt(11) yields 0 to 10 inclusive. This spreads out retries from requests
                    // that got the same Retry-After value.
                    requestState.retryAfterMs +=
                        DownloadPathBuilder.random.nextInt(11);
                    // The largest result is 3610 × 1000 = 3610000 ms, well within int range.
                    requestState.retryAfterMs *= 1000;
                }
            } catch (NumberFormatException ex) {
                // ignored - retryAfterValue stays 0 in this case.
            }
        }
        throw new RequestException(194, "got 503 Service Unavailable, will retry later");
    }

    // Execute the request.
    private HttpResponse executeHttp(RequestState requestState, AndroidHttpClient client,
                                     HttpGet request) throws DownloadException {
        // A request the client rejects as malformed fails with 495. A network IOException takes
        // its code from getRetryErrorCode, so it may be retried.
        try {
            return client.execute(request);
        } catch ( IllegalArgumentException ex ) {
            throw new RequestException(
                495,
                "while trying to execute request: " + ex.toString(), ex);
        } catch ( IOException e ) {
            throw createStatusException(
                getRetryErrorCode(requestState), "while trying to execute request: " + e.toString());
        }
    }

    /**
     * When the task state is not 1, it returns 196 for states 3 and 4 and 195 for any other. In
     * state 1, it returns 194 and sets needsRetry while task.numFailed is below 2, and 495
     * afterwards.
     */
    private int getRetryErrorCode(RequestState requestState) {
        int es = task.getState();
        if ( es != 1 ) {
            switch ( es ) {
            case 3:
            case 4:
                return 196;
            default:
                return 195;
            }
        }

        if (task.numFailed < 2) {
            requestState.needsRetry = true;
            return 194;
        } else {
            logger.error(logTag, "reached max retries for " + task.id);
            return 495;
        }
    }

    /**
     * Every branch returns a RequestException with the given status and message.
     */
    private DownloadException createStatusException(int status, String message) {
        DownloadException exception = null;
        switch ( status ) {
        case 195:
        case 196:
            exception = new RequestException(status, message);
            break;

        case 495:
            exception = new RequestException(status, message);
            break;

        default:
            exception = new RequestException(status, message);
            break;
        }
        return exception;
    }

    // Drop a leftover temp file of the request, or work out the file paths for a new one.
    private void prepareTempFile(RequestState state, ResponseHeaders responseHeaders)
            throws RequestException {
        // A stored temp path whose file still exists is deleted and cleared, so the download
        // restarts from zero. When no path is stored, paths are built before any response exists,
        // so the size passed is 0. If that build fails, both paths stay null.
        if ( !TextUtils.isEmpty(state.tempFilePath) ) {
            if ( DownloadUserAgent.enableLogging )
                logger.debug(logTag, "have run thread before for request: " +
                         currentRequest.id + ", and state.mFilename: " + state.tempFilePath);
            File file = new File(state.tempFilePath);
            if (file.exists()) {
                // a leftover temp file exists; start over again.
                file.delete();
                state.tempFilePath = null;
            }
        } else {
            try {
                state.finalPath =
                    DownloadPathBuilder.buildFilePath(context,
                                                   currentRequest.url,
                                                   currentRequest.name,
                                                   state.mimeType,
                                                   task.folderPath,
                                                   (responseHeaders.contentLength != null)
                                                       ? Long.parseLong(responseHeaders.contentLength)
                                                       : 0L,
                                                   false);
                state.tempFilePath = state.finalPath + ".temp";
            } catch ( BaseException e ) {
            }
        }

        // For storage type 0, any stream still open is closed before the request starts.
        if ( state.outputStream != null && task.storageType == 0 )
            closeOutputStream(state);
    }

    private void addRequestHeaders(RequestState state, HttpGet request) {
        // Every header configured on the task is sent with each request, including repeats after
        // redirects.
        for ( RequestHeader header : task.getHeaders() ) {
            request.addHeader(header.header, header.value);
        }

        if ( state.continuingDownload ) {
            if ( state.etag != null )
                request.addHeader("If-Match", state.etag);
            // The range starts at the bytes already stored. For example, 8192 stored bytes give
            // "bytes=8192-".
            request.addHeader("Range", "bytes=" + state.currentBytes + "-");
            if ( DownloadUserAgent.enableLogging )
                logger.debug(logTag, "Adding Range header: " + "bytes=" + state.currentBytes + "-");
            if ( DownloadUserAgent.enableLogging )
                logger.debug(logTag, "  totalBytes = " + state.totalBytes);
        }
    }

    private void cleanupOnError(DownloadTaskState downloadTaskState) {
        // The task folder is deleted only when a folder is set, the final code counts as an error,
        // and hasFailed is true.
        if ( task.folderPath != null && DownloadStatus.isError(downloadTaskState.resultCode) &&
             downloadTaskState.hasFailed) {
            logger.debug(logTag, "Cleanup due to download error: " + task.folderPath);
            StorageUtils.deleteFile(task.folderPath);
        }
    }

    /**
     * Update the task with its final result and store it.
     */
    private void updateTaskResult(
        int status, boolean started, int retryDelayMs, String errMsg, int oldState)
            throws TaskException {
        // Copies the final result into the task. numFailed is incremented on every call, including
        // successful ones.
        task.status = status;
        task.retryDelay = retryDelayMs;
        task.errorMessage = errMsg;
        task.state = oldState;
        task.numFailed++;

        // The deleted flag is set before saving, so the save persists it.
        if (taskState.isPaused()) {
            logger.debug(logTag, "Mark task as deleted (in DB only)");
            task.deleted = true;
        }
        saveTaskToDb(status, started, retryDelayMs, errMsg);
        // markCompleted runs only after the save has succeeded.
        if (DownloadStatus.isCompleted(status)) {
            handleTaskState(taskState);
            task.markCompleted();
        }

        if ( DownloadStatus.isError(status) ) {
            logger.error(logTag, "Task#" + task.id + " failed because of " + errMsg);
        } else if ( DownloadStatus.isError(status) ) {
            logger.error(logTag, "Task#" + task.id + " waiting for retry or resume by user: " + errMsg);
        } else if ( DownloadStatus.isCompleted(status) ) {
            logger.info(logTag, "Task#" + task.id + " succeeds!!!" );
        }
    }

    private void saveTaskToDb(int status, boolean started, int retryDelayMs, String errMsg)
            throws TaskException {
        try {
            // Writes the whole task object. A failure becomes a 491 TaskException, which
            // propagates out of cleanupTask and leaves downloadComplete false.
            ServiceFactory.getInstance().getDownloadService().updateTask(task);
        } catch ( Exception e ) {
            logger.error(logTag, e.getMessage());
            logger.error("Exception while notify DB, updating Task to DB");
            throw new TaskException(491, e.getMessage());
        }
    }

} // END class DownloadThread

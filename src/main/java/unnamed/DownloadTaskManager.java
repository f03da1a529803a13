/*
 * Stores and queries download tasks, their page files, request headers and pool entries, mostly by
 * handing each call to the inherited repository. Its own logic sits in a few methods. updateTask
 * keeps the stored state of a task. replacePages swaps a task's page list, keeping finished pages
 * and deleting stale files on disk. deleteDownloading, deleteDownloaded and
 * deleteDownloadedChapters pick task ids by status and pass them to the DownloadScheduler
 * singleton, and getTaskByChapter ranks a chapter's tasks to pick one. Cursors returned by the
 * query methods are not closed here, so the caller must close them.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadTaskManager extends BaseService implements DownloadService {
    /**
     * The context goes to BaseService, which supplies the repository field that every method here
     * uses.
     */
    public DownloadTaskManager(Context context) {
        super(context);
    }

    @Override
    public DownloadTask getTask(long id) {
        // Returns the repository's row for the id; updateTask treats a null from this same lookup
        // as a task not yet stored.
        return this.repository.queryById(Long.valueOf(id), DownloadTask.class);
    }

    @Override
    public int updateTaskStatus(int status, long... ids) throws Exception {
        // Sets one status on every listed id in a single repository call and returns the count the
        // repository reports.
        return this.repository.updateTaskStatus(status, ids);
    }

    @Override
    public void updateTasks(ContentValues contentValues, Long... ids) throws Exception {
        // The same column values are written to each listed task id.
        this.repository.updateTasks(contentValues, ids);
    }

    /**
     * Saves the given task but first copies in the state already stored under the same id. A
     * caller's in-memory copy therefore cannot overwrite a state set meanwhile. A task not yet
     * stored is saved as given.
     */
    @Override
    public void updateTask(DownloadTask downloadTask) throws Exception {
        DownloadTask storedTask = this.repository.queryById(Long.valueOf(downloadTask.id), DownloadTask.class);
        if (storedTask != null) {
            // Only state is taken from the stored row; every other field, including status and
            // both counters, comes from the caller's object.
            downloadTask.state = storedTask.state;
        }
        this.repository.createOrUpdateEntity(downloadTask);
    }

    @Override
    public List<RequestHeader> getHeadersByTask(DownloadTask downloadTask) throws Exception {
        // Reads the header rows whose task_id column refers to the given task.
        return this.repository.queryByField(downloadTask, RequestHeader.class, "task_id");
    }

    @Override
    public List<DownloadFile> getFilesByTask(DownloadTask downloadTask) throws Exception {
        return this.repository.queryByField(downloadTask, DownloadFile.class, "task_id");
    }

    @Override
    public void deleteTask(DownloadTask downloadTask) throws Exception {
        if (downloadTask.persisted) {
            DownloadStatus.isActive(downloadTask.status);
        }
        // Header and file rows are removed, using the task's in-memory lists, before the task row
        // itself is deleted by id.
        this.repository.deleteAllEntities(downloadTask.getHeaders());
        this.repository.deleteAllEntities(downloadTask.getFiles());
        this.repository.deleteById(Long.valueOf(downloadTask.id), DownloadTask.class);
    }

    @Override
    public void deleteRequests(DownloadTask downloadTask) throws Exception {
        // Unlike deleteTask, the task row stays; only its header and file rows are removed.
        this.repository.deleteAllEntities(downloadTask.getHeaders());
        this.repository.deleteAllEntities(downloadTask.getFiles());
    }

    @Override
    public void deleteHeaders(DownloadTask downloadTask) throws Exception {
        this.repository.deleteAllEntities(downloadTask.getHeaders());
    }

    /**
     * Replaces the task's pages with one DownloadFile per url in list. Both counters restart at 0,
     * and numRequestsSuccess then counts only the pages reused below.
     */
    @Override
    public void replacePages(DownloadTask downloadTask, List<String> list) throws Exception {
        // One new DownloadFile per url, in list order; below, old rows are matched to these by
        // position.
        List<DownloadFile> newFiles = DownloadFile.fromUrls(list);
        // A task whose file list is null is handled as having no pages, which leads to the
        // empty-folder branch.
        List<DownloadFile> oldFiles = downloadTask.getFiles() != null ? downloadTask.getFiles() : new ArrayList<>();
        List<String> oldUrls = new ArrayList<>();
        for (DownloadFile downloadFile : oldFiles) {
            oldUrls.add(downloadFile.url);
        }
        // Disk paths for the old pages, in the same order as oldFiles, so filePaths.get(i) belongs
        // to oldFiles.get(i).
        List<String> filePaths = DownloadPathBuilder.toFilePaths(oldUrls, downloadTask.folderPath);
        List<DownloadFile> filesToDelete = new ArrayList<>();
        List<String> pathsToDelete = new ArrayList<>();
        downloadTask.numRequestsSuccess = 0;
        downloadTask.progress = 0;
        // With equal lengths, pages are matched by position. For example, 5 old pages of which 3
        // are completed with unchanged urls give numRequestsSuccess = 3, and the other 2 rows and
        // their files are removed.
        if (oldFiles.size() == list.size()) {
            // Keep already finished pages whose url did not change
            int i = 0;
            for (DownloadFile oldFile : oldFiles) {
                DownloadFile newFile = newFiles.get(i);
                // The url comparison ignores case, so a change of letter case alone keeps the
                // finished page.
                if (DownloadStatus.isCompleted(oldFile.status) && oldFile.url.equalsIgnoreCase(newFile.url)) {
                    // The old row, with its id and completed status, takes the new row's place, so
                    // createOrUpdateAll later writes the existing row back.
                    newFiles.set(i, oldFile);
                    downloadTask.numRequestsSuccess++;
                } else {
                    filesToDelete.add(oldFile);
                    pathsToDelete.add(filePaths.get(i));
                }
                i++;
            }
            // From here on oldFiles and filePaths hold only the rows and paths to be deleted.
            oldFiles = filesToDelete;
            filePaths = pathsToDelete;
        } else if (oldFiles.size() <= 0) {
            // With no old pages, the whole folder is deleted and created again empty, and no row
            // is left to delete.
            StorageUtils.deleteFile(downloadTask.folderPath);
            new File(downloadTask.folderPath).mkdir();
            oldFiles = filesToDelete;
            filePaths = pathsToDelete;
        }
        // When the counts differ and old pages exist, neither branch ran, so every old row and
        // page file is deleted here; for example, 5 old pages against 6 new urls delete all 5.
        this.repository.deleteAllEntities(oldFiles);
        for (String str : filePaths) {
            new File(str).delete();
            // The .temp file beside each page path is removed as well.
            new File(str + ".temp").delete();
        }
        downloadTask.setFiles(newFiles);
        // The task row is written before the new file rows, and through updateTask so that the
        // stored state survives.
        updateTask(downloadTask);
        this.repository.createOrUpdateAll(newFiles);
    }

    @Override
    public void saveTask(DownloadTask downloadTask) throws Exception {
        // The task row is written first, then its files and headers when those lists are set;
        // unlike updateTask, the given state is written as it is.
        this.repository.createOrUpdateEntity(downloadTask);
        if (downloadTask.getFiles() != null) {
            this.repository.createOrUpdateAll(downloadTask.getFiles());
        }
        if (downloadTask.getHeaders() != null) {
            this.repository.createOrUpdateAll(downloadTask.getHeaders());
        }
    }

    @Override
    public void deleteTasks(List<DownloadTask> list) throws Exception {
        List files = new ArrayList();
        List headers = new ArrayList();
        // The child lists are read from the in-memory tasks, so deleting the task rows first does
        // not change which file and header rows are gathered.
        this.repository.deleteAllEntities(list);
        for (DownloadTask downloadTask : list) {
            if (downloadTask.getFiles() != null) {
                files.addAll(downloadTask.getFiles());
            }
            if (downloadTask.getHeaders() != null) {
                headers.addAll(downloadTask.getHeaders());
            }
        }
        this.repository.deleteAllEntities(files);
        this.repository.deleteAllEntities(headers);
    }

    @Override
    public int updateRequest(long id, ContentValues contentValues) throws Exception {
        return this.repository.updateRequest(id, contentValues);
    }

    @Override
    public List<String> getRequestUrls(long id) throws Exception {
        return this.repository.getRequestUrls(id);
    }

    @Override
    public Cursor queryUndownloadedChapters(int mangaId) throws Exception {
        return this.repository.queryUndownloadedChapters(mangaId);
    }

    @Override
    public void deleteDownloading(List<Integer> list) throws Exception {
        // For each manga id, walks the task cursor from first row to after-last, collects the ids
        // whose status counts as active, closes the cursor and passes the ids to the scheduler. A
        // manga with no active task still makes one call, with an empty array.
        for (Integer value : list) {
            int intValue = value.intValue();
            Cursor cursor = this.repository.queryTasksByManga(intValue);
            List ids = new ArrayList();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                if (DownloadStatus.isActive(status)) {
                    ids.add(Long.valueOf(id));
                }
                cursor.moveToNext();
            }
            cursor.close();
            DownloadScheduler.getInstance().removeDownloads((Long[]) ids.toArray(new Long[ids.size()]));
        }
    }

    /**
     * This uses the inverse filter: only tasks that are not active, the downloaded ones, are
     * removed with their files.
     */
    @Override
    public void deleteDownloaded(List<Integer> list) throws Exception {
        for (Integer value : list) {
            int intValue = value.intValue();
            Cursor cursor = this.repository.queryTasksByManga(intValue);
            List ids = new ArrayList();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long id = cursor.getLong(cursor.getColumnIndex("id"));
                // The same loop as deleteDownloading with the status test negated.
                if (!DownloadStatus.isActive(status)) {
                    ids.add(Long.valueOf(id));
                }
                cursor.moveToNext();
            }
            cursor.close();
            DownloadScheduler.getInstance().removeDownloads((Long[]) ids.toArray(new Long[ids.size()]));
        }
    }

    /**
     * The chapters' completed tasks are removed with their files; their other tasks stay.
     */
    @Override
    public void deleteDownloadedChapters(List<Integer> list) throws Exception {
        // A null result skips the scheduler call; an empty list still makes the call with an empty
        // array.
        List<DownloadTask> tasks = this.repository.findByChapterIds(list);
        if (tasks != null) {
            List<Long> ids = new ArrayList<Long>();
            for (DownloadTask downloadTask : tasks) {
                if (DownloadStatus.isCompleted(downloadTask.status)) {
                    ids.add(Long.valueOf(downloadTask.id));
                }
            }
            DownloadScheduler.getInstance().removeDownloads(ids.toArray(new Long[ids.size()]));
        }
    }

    @Override
    public Cursor queryTasksToDownload(QueryFilter queryFilter) {
        // A null filter and any filter that is not a CategoryFilter both give all pending tasks;
        // only a CategoryFilter narrows them to its category id.
        if (queryFilter == null) {
            return this.repository.queryPendingTasks();
        }
        if (queryFilter instanceof CategoryFilter) {
            return this.repository.queryPendingTasksByManga(((CategoryFilter) queryFilter).getCategoryId());
        }
        return this.repository.queryPendingTasks();
    }

    @Override
    public Cursor queryTasksToPrepare(QueryFilter queryFilter) {
        // The same dispatch as queryTasksToDownload, over ready tasks instead of pending ones.
        if (queryFilter == null) {
            return this.repository.queryReadyTasks();
        }
        if (queryFilter instanceof CategoryFilter) {
            return this.repository.queryReadyTasksByManga(((CategoryFilter) queryFilter).getCategoryId());
        }
        return this.repository.queryReadyTasks();
    }

    /**
     * Picks one task for the chapter. Tasks with state 2, deleted tasks and tasks with status 1
     * or 194 are skipped. A completed persisted task returns at once. Otherwise the last
     * completed task wins, then the last non-failed one, then the last failed one. Returns null if
     * none qualifies or the list is null.
     */
    @Override
    public DownloadTask getTaskByChapter(int chapterId) {
        DownloadTask downloadTask;
        List<DownloadTask> tasks = this.repository.findByChapterId(chapterId);
        if (tasks != null) {
            downloadTask = null;
            // Best candidate so far: 3 = completed, 2 = not failed, 1 = failed
            int rank = 0;
            for (DownloadTask task : tasks) {
                if (!(task.state == 2 || task.deleted || task.status == 1 || task.status == 194)) {
                    if (DownloadStatus.isCompleted(task.status)) {
                        if (task.persisted) {
                            return task;
                        }
                        rank = 3;
                        downloadTask = task;
                    } else if (rank < 3) {
                        if (!DownloadStatus.isError(task.status)) {
                            rank = 2;
                            downloadTask = task;
                        } else if (rank < 2) {
                            rank = 1;
                            downloadTask = task;
                        }
                    }
                }
            }
        } else {
            downloadTask = null;
        }
        return downloadTask;
    }

    @Override
    public int countDownloads() {
        // Returns the repository's count of active tasks.
        return this.repository.countActiveTasks();
    }

    @Override
    public Cursor queryFinishedTasks() {
        return this.repository.queryFinishedTasks();
    }

    @Override
    public Cursor queryDeletedTasks() {
        return this.repository.queryDeletedTasks();
    }

    @Override
    public Cursor queryDownloadProgress(int mangaId) {
        return this.repository.queryGroupProgress(mangaId);
    }

    @Override
    public Cursor queryTasksByManga(int mangaId) throws Exception {
        return this.repository.queryTasksByManga(mangaId);
    }

    @Override
    public List<DownloadTask> getDownloadProgress(int mangaId) throws Exception {
        // The manga's unfinished downloads with their page counts, the running ones first.
        Cursor cursor = this.repository.queryGroupProgress(mangaId);
        List<DownloadTask> tasks = new ArrayList<>(cursor.getCount());
        // Starting before the first row lets moveToNext drive the loop, so an empty cursor gives
        // an empty list.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            DownloadTask downloadTask = new DownloadTask();
            // Only the columns read here are filled; every other field keeps the value a new
            // DownloadTask has.
            downloadTask.id = cursor.getLong(cursor.getColumnIndex("_id"));
            downloadTask.mangaId = mangaId;
            downloadTask.chapterName = cursor.getString(cursor.getColumnIndex("chapter_name"));
            downloadTask.numRequestsSuccess = cursor.getInt(cursor.getColumnIndex("success_requests"));
            downloadTask.totalCount = cursor.getInt(cursor.getColumnIndex("total_requests"));
            // A group_progress of 0 marks the task as downloading; any other value leaves the flag
            // false.
            downloadTask.downloading = cursor.getInt(cursor.getColumnIndex("group_progress")) == 0;
            tasks.add(downloadTask);
        }
        cursor.close();
        return tasks;
    }

    @Override
    public void saveDownloadInfo(MangaDownloadInfo mangaDownloadInfo) {
        this.repository.createOrUpdateEntity(mangaDownloadInfo);
    }

    @Override
    public PoolEntry getPoolEntry(long id) {
        // Pool entries share this repository with tasks and are looked up by id.
        return this.repository.queryById(Long.valueOf(id), PoolEntry.class);
    }

    @Override
    public void savePoolEntry(PoolEntry bookmark) {
        this.repository.createOrUpdateEntity(bookmark);
    }

    @Override
    public void savePoolEntries(Collection<PoolEntry> collection) {
        this.repository.createOrUpdateAll(collection);
    }

    @Override
    public Collection<PoolEntry> getAllPoolEntries() {
        return this.repository.queryAll(PoolEntry.class);
    }

    @Override
    public void deletePoolEntries(Collection<PoolEntry> collection) {
        // Removes the given pool entry rows through the repository.
        this.repository.deleteAllEntities(collection);
    }
}

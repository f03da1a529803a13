/*
 * Contract for download bookkeeping: download tasks with their files, requests and headers, pool
 * entries and manga download info. Reads come back as lists, cursors or single objects, and writes
 * go by task, id or manga. ServiceFactory builds DownloadTaskManager for this interface in the
 * default mode and returns null in MOCK and FAILED modes.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.util.Collection;
import java.util.List;

public interface DownloadService {
	
	
	int countDownloads();
	
	void replacePages(final DownloadTask task, List<String> urls)  throws Exception;
	
	void savePoolEntry(final PoolEntry entry);
	
	void savePoolEntries(Collection<PoolEntry> entries);
	void deletePoolEntries(Collection<PoolEntry> entries);

	void saveDownloadInfo(MangaDownloadInfo downloadInfo);

	void deleteRequests(final DownloadTask task) throws Exception;

	void deleteTasks(List<DownloadTask> tasks) throws Exception;
	
	List<DownloadTask> getDownloadProgress(int mangaId)  throws Exception;
	List<DownloadFile> getFilesByTask(DownloadTask task)  throws Exception;
	Cursor queryTasksByManga(int mangaId)  throws Exception;
	Cursor queryDownloadProgress(int mangaId);
	
	void saveTask(DownloadTask task) throws Exception;

	void updateTask(DownloadTask task) throws Exception;
	void deleteHeaders(DownloadTask task) throws Exception;
	void deleteTask(DownloadTask task) throws Exception;
	
    /**
     * Task and pool entry ids are long here, while manga and chapter ids elsewhere in this
     * interface are int.
     */
    DownloadTask getTask(long id);
    PoolEntry getPoolEntry(long id);
    Collection<PoolEntry> getAllPoolEntries();
    Cursor queryDeletedTasks();
    Cursor queryFinishedTasks();
	
    Cursor queryTasksToPrepare(QueryFilter filter);
    Cursor queryTasksToDownload(QueryFilter filter);
	Cursor queryUndownloadedChapters(int mangaId)  throws Exception;
	
	List<String> getRequestUrls(long taskId)  throws Exception;
	List<RequestHeader> getHeadersByTask(DownloadTask task)  throws Exception;
	/**
	 * The same ContentValues apply to every listed task id; calling with no ids passes an empty
	 * array.
	 */
	void updateTasks(ContentValues contentValues, Long... taskIds)  throws Exception;
	int updateRequest(long requestId, ContentValues contentValues)  throws Exception;
	/**
	 * Sets the tasks' status. A call with no ids passes an empty array.
	 */
	int updateTaskStatus(int status, long... taskIds) throws Exception;
	/**
	 * deleteDownloading and deleteDownloaded take manga ids, while deleteDownloadedChapters takes
	 * chapter ids.
	 */
	void deleteDownloading(List<Integer> mangaIds) throws Exception;
	void deleteDownloaded(List<Integer> mangaIds) throws Exception;
	void deleteDownloadedChapters(List<Integer> chapterIds) throws Exception;
	DownloadTask getTaskByChapter(int chapterId);

}

package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;

import java.util.Collection;
import java.util.List;

/**
 * Download records and their chapters. Cursors returned here belong to the caller, who must close
 * them.
 */
public interface DownloadService {
	
	
	int countDownloads();
	
	void saveMangaPages(final DownloadTask manga, List<String> urls)  throws Exception;
	
	void savePoolEntry(final PoolEntry chapter);
	
	void saveChapters(Collection<PoolEntry> chapters);
	void deleteChapters(Collection<PoolEntry> chapters);

	void saveDownloadInfo(MangaDownloadInfo downloadInfo);

	void updateManga(final DownloadTask manga) throws Exception;

	void updateMangas(List<DownloadTask>mangas) throws Exception;
	
	List<DownloadTask> getMangasByStatus(int mangaId)  throws Exception;
	List<DownloadFile> getChaptersByManga(DownloadTask manga)  throws Exception;
	Cursor queryChapterCursorByMode(int mode)  throws Exception;
	Cursor queryDownloadProgress(int mangaId);
	
	void startMangaDownload(DownloadTask manga) throws Exception;

	void updateTask(DownloadTask manga) throws Exception;
	void cancelMangaDownload(DownloadTask manga) throws Exception;
	void deleteTask(DownloadTask manga) throws Exception;
	
    DownloadTask getTask(long id);
    PoolEntry getPoolEntry(long id);
    Collection<PoolEntry> getAllChapters();
    Cursor queryAllTasks();
    Cursor queryAllChapterCursor();
	
    Cursor queryTasksToPrepare(QueryFilter mangaFilterByQuery);
    Cursor queryTasksToDownload(QueryFilter mangaFilterByQuery);
	Cursor queryChapterCursorByStatus(int status)  throws Exception;
	
	List<String> getPageNamesByChapter(long chapterId)  throws Exception;
	List<RequestHeader> getHeadersByManga(DownloadTask manga)  throws Exception;
	/**
	 * Varargs, so a call with no ids passes an empty array.
	 */
	void updateTasks(ContentValues contentValues, Long... chapterIds)  throws Exception;
	int updateRequest(long chapterId, ContentValues contentValues)  throws Exception;
	/**
	 * Takes mangaId alongside the chapter ids. A call with no ids passes an empty array.
	 */
	int deleteTasks(int mangaId, long... chapterIds) throws Exception;
	void deleteDownloadsByIds(List<Integer> ids) throws Exception;
	void deleteDownloaded(List<Integer> ids) throws Exception;
	void markDownloadsByIds(List<Integer> mangaIds) throws Exception;
	DownloadTask getMangaByIndex(int index);

}

/*
 * Declares the data-access contract that services work against; implementations supply the
 * queries. Methods that return a Cursor give the caller an open cursor that the caller must close,
 * while the List methods return plain values. The is…Scheduled checks let a caller look for an
 * existing scheduled task of each kind.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCategoryMap;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.util.List;

/**
 * The app's database as the services see it (BaseService.repository): the generic DataAccess
 * plus the catalogue, favourite, history, download and scheduled-task queries of
 * OrmliteMangaCache.
 */
public interface CacheRepository extends DataAccess {

    Cursor queryMangaBySource(int sourceId);

    int deleteMangaCategories(List<MangaCategoryMap> categoryMaps);

    List<MangaChapter> queryChapters(int mangaId, boolean accending);

    int updateTaskStatus(int status, long... ids);

    /**
     * Unlike updateTaskStatus, this takes boxed Long ids and returns no count.
     */
    void updateTasks(ContentValues values, Long... ids);

    int updateRequest(long id, ContentValues values);

    List<DownloadTask> findByChapterId(int chapterId);

    /**
     * Batch form of findByChapterId that takes many chapter ids in one call.
     */
    List<DownloadTask> findByChapterIds(List<Integer> chapterIds);

    List<String> getRequestUrls(long taskId);

    String getCategoryNames(int mangaId);

    Cursor queryUndownloadedChapters(int mangaId);

    Cursor queryDownloadedManga(String filter);

    Cursor queryQueueSummary();

    Cursor queryRecentManga(String filter);

    Cursor queryLibrary(int sourceId, String lang, int filterStatus, List<String> categoryIds, int sortBy,
                        String filter);

    Cursor queryTasksByManga(int mangaId);

    Cursor queryMangaUpdates(int sourceId, String lang, int filterStatus, int sortBy, String filter);

    int deleteUpdatesBySource(int sourceId);

    Cursor queryDownloadedChapters(int mangaId, boolean downloaded, boolean accending);

    int deleteChaptersByManga(int mangaId);

    Cursor queryReadyTasks();

    Cursor queryReadyTasksByManga(int mangaId);

    Cursor queryPendingTasks();

    Cursor queryPendingTasksByManga(int mangaId);

    int countActiveTasks();

    Cursor queryFinishedTasks();

    Cursor queryDeletedTasks();

    boolean isSyncMangasScheduled();

    boolean isSyncFavoriteScheduled();

    boolean isPremiumPriceScheduled();

    boolean isCleanupScheduled();

    boolean isCheckParseAccountScheduled();

    Cursor queryScheduledTasks();

    Cursor queryFavoritesSync();

    Cursor queryFavorites(String filter);

    Cursor queryGroupProgress(int mangaId);

    void deleteMangasBySource(int sourceId);

    List<Long> getUnpersistedTaskIds();

    /**
     * These three declare Exception, unlike the queries above, so callers must catch failures or
     * pass them on.
     */
    void insertMangas(List<Manga> mangas) throws Exception;

    int deleteMangas(List<Manga> mangas) throws Exception;

    Cursor queryFavoritesByName(String name) throws Exception;
}

/*
 * Chapter operations: page URL lookups, chapter cursors and records, download bookkeeping and read
 * flags. ChapterServiceImpl implements them over the remote API and the cache repository.
 */
package unnamed;

import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.util.List;

public interface ChapterService {
    /**
     * getPageUrls and fetchPageUrls differ in the API call behind them: getPageList versus
     * reloadPageList.
     */
    public List<String> getPageUrls(int chapterId, int sourceId) throws Exception;
    List<String> fetchPageUrls(int chapterId, int sourceId) throws Exception;
    public Cursor getChaptersCursor(int mangaId, boolean fromFavorite, boolean order) throws Exception;
    public MangaChapter getChapter(int id) throws Exception;
    public void updateChapterDownloads(int mangaId, int sourceId, int chapterId, List<DownloadFile> pages, boolean pageInfo) throws Exception;
    public void markReadChapters(List<MangaChapter> archiveLinks, List<MangaChapter> chapters);
    public void markChapterRead(int i) throws Exception;
}

/*
 * Implements ChapterService by sending page URL requests to the remote API and everything else to
 * the repository inherited from BaseService. updateChapterDownloads saves a download info row for
 * the manga and then records the page count on the chapter row. markReadChapters copies read flags
 * between lists in memory only.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;

import java.util.List;

public class ChapterServiceImpl extends BaseService implements ChapterService{
    
    public ChapterServiceImpl(Context context){
        super(context);
    }
    
    @Override
    public List<String> getPageUrls(int chapterId, int sourceId) throws Exception {
        return ApiManager.getInstance().getApi().getPageList(chapterId, sourceId);
    }    
    
    @Override
    public List<String> fetchPageUrls(int chapterId, int sourceId) throws Exception {
        return ApiManager.getInstance().getApi().reloadPageList(chapterId, sourceId);
    }
    
    @Override
    public Cursor getChaptersCursor(int mangaId, boolean b, boolean order) throws Exception {
        return repository.queryDownloadedChapters(mangaId, b, order);
    }
    
    @Override
    public MangaChapter getChapter(int id) throws Exception{
        return repository.queryById(id, MangaChapter.class);
    }
    
    @Override
    public void updateChapterDownloads(int mangaId, int sourceId, int chapterId, List<DownloadFile> pages, boolean pageInfo) throws Exception{
        // The downloaded list joins MangaDownloadInfo for the manga's name and cover.
        Manga manga = ServiceAccessors.getCacheManager().getManga(mangaId, sourceId);
        // If getManga returns null this line throws before any row is written.
        repository.createOrUpdateEntity(new MangaDownloadInfo(mangaId, manga.getName(), manga.getThumbnailUrl(), manga.getTotalChapters()));
        ContentValues contentValues = new ContentValues();
        // Only the page count is stored; for example, a list of 24 pages sets the column to 24.
        contentValues.put(MangaChapter.MANGA_CHAPTER_NUM_PAGES_COLUMN, pages.size());
        // Matching on _id limits the update to the single chapter row.
        repository.updateByIntColumn("MangaChapter", "_id", chapterId, contentValues);
    }

    @Override
    public void markReadChapters(List<MangaChapter> archiveLinks, List<MangaChapter> chapters) {
        // If either list is null or empty there is nothing to copy.
        if (archiveLinks == null || archiveLinks.size() == 0 || chapters == null || chapters.size() == 0){
            return;
        }

        // maps chapter id to its position in archiveLinks
        SparseIntArray sparseArray = new SparseIntArray();
        Integer index = 0;
        for (MangaChapter mangaChapter : archiveLinks) {
            // index stays in step with the loop, so each id maps to its position in archiveLinks;
            // with duplicate ids the later position wins.
            sparseArray.put(mangaChapter.getId(), index);
            index++;
        }

        for (MangaChapter mangaChapter : chapters) {
            // -1 marks an id that is not in archiveLinks. For example, with archiveLinks ids [7,
            // 9], a chapter with id 9 gets index 1 and takes the read flag of the second entry.
            Integer indexAt = sparseArray.get(mangaChapter.getId(), -1);
            if (indexAt >= 0){
                // This changes the passed chapter objects only; nothing is saved.
                mangaChapter.setRead(archiveLinks.get(indexAt).isRead());
            }
        }

    }
    
    @Override
    public void markChapterRead(int id) throws Exception {
        ContentValues contentValues = new ContentValues();
        // Sets read to 1 on the row whose _id equals id.
        contentValues.put("read", 1);
        repository.updateByIntColumn("MangaChapter", "_id", id, contentValues);        
    }
}

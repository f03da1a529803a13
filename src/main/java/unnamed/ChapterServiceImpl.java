package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.util.List;

public class ChapterServiceImpl extends BaseService implements ChapterService{
    
    public ChapterServiceImpl(Context context){
        super(context);
    }
    
    @Override
    public List<String> getPageUrls(int chapterId, int revision) throws Exception {
        return ApiManager.getInstance().getApi().getPageUrls(chapterId, revision);
    }    
    
    @Override
    public List<String> getPageNames(int chapterId, int revision) throws Exception {
        return ApiManager.getInstance().getApi().getPageNames(chapterId, revision);
    }
    
    @Override
    public Cursor queryChapterCursor(int mangaId, boolean b, boolean order) throws Exception {
        return repository.queryChapterCursor(mangaId, b, order);
    }
    
    @Override
    public MangaChapter getChapter(int id) throws Exception{
        return repository.queryById(id, MangaChapter.class);
    }
    
    @Override
    public void updateChapterDownloads(int chapterId, int score, int flags, List<DownloadFile> chapter, boolean isMagnetic) throws Exception{
    }

    @Override
    public void markReadChapters(List<MangaChapter> archiveLinks, List<MangaChapter> chapters) {
        // Does nothing when either list is null or empty.
        if (archiveLinks == null || archiveLinks.size() == 0 || chapters == null || chapters.size() == 0){
            return;
        }

        // maps chapter id to its position in archiveLinks
        SparseIntArray sparseArray = new SparseIntArray();
        Integer index = 0;
        for (MangaChapter mangaChapter : archiveLinks) {
            sparseArray.put(mangaChapter.getId(), index);
            index++;
        }

        for (MangaChapter mangaChapter : chapters) {
            // -1 marks an id absent from archiveLinks. Such a chapter keeps its current read flag.
            Integer indexAt = sparseArray.get(mangaChapter.getId(), -1);
            if (indexAt >= 0){
                // Only the in-memory object changes; nothing is written to the database.
                mangaChapter.setRead(archiveLinks.get(indexAt).isRead());
            }
        }

    }
    
    @Override
    public void markChapterRead(int id) throws Exception {
        ContentValues contentValues = new ContentValues();
        // Matches on _id in the MangaChapter table. If no row has this id, nothing changes.
        contentValues.put("read", 1);
        repository.updateByIntColumn("MangaChapter", "_id", id, contentValues);        
    }
}

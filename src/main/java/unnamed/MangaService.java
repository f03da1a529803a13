package unnamed;

import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaLatestFragment;

import java.util.Date;
import java.util.List;

/**
 * Manga catalogue, sync and recent history. Cursors returned here belong to the caller, who must
 * close them.
 */
public interface MangaService {
    List<MangaUpdateInfo> getMangaUpdates(final int mangaId, final String type) throws Exception;

    String getCountryName() throws Exception;

    Cursor queryRecentCursor(String type) throws Exception;

    List<Integer> getChapterDiffIds(List<MangaChapter> list, List<MangaChapter> chapterList);

    Cursor queryDownloadQueueCursor() throws Exception;

    Cursor queryFavoritesCursor(final String filter) throws Exception;

    Cursor queryDownloadedMangaCursor(final String filter) throws Exception;

    Cursor queryMangas(MangaSource source, String text, int status, List<String> sourceIds, int order, String language) throws Exception;

    Manga getMangaById(int mangaId) throws Exception;

    MangaSyncResult syncManga(String mangaHashId, int type, long mangaId) throws Exception;

    void saveMangaChapter(Manga manga, MangaChapter chapter) throws Exception;

    void saveReadingProgress(Manga manga, MangaChapter chapter, int index) throws Exception;

    void deleteRecentMangas(List<Object> mangaIds) throws Exception;

    Manga getManga(int page, int size) throws Exception;

    void deleteFavorites(List<Object> mangaIds) throws Exception;

    List<Integer> getChapterIds(int hashCode) throws Exception;

    /**
     * Returns a type nested in MangaLatestFragment, so this interface depends on that fragment
     * class.
     */
    MangaLatestFragment.CursorResult getLatestMangaPage(int mode, String type, boolean groupByDate, int position, int count, String filter) throws Exception;

    void deleteFavorite(Manga manga) throws Exception;

    void saveFavorite(Manga manga) throws Exception;

    Manga updateManga(int mangaHashId, int sourceHash, Date date, boolean shouldUpdate) throws Exception;

    MangaInfoWrapper getMangaInfo(int sourceId, int mangaId) throws Exception;

    RecentManga getRecentManga(int id);

    void detectLocation() throws Exception;

    List<MangaCrossSearchResult> searchCrossSources(String sourceId, String language, String query) throws Exception;

    void syncFavorites() throws Exception;

    boolean isMangaFavorite(int sourceLimit);

    List<Manga> getMangasBySource(MangaSource sources, String hash) throws Exception;

    /**
     * The ids and sourceIds lists are separate parameters with separate element types.
     */
    List<Manga> getMangasByIds(List<Integer> ids, List<Long> sourceIds) throws Exception;
}

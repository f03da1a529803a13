/*
 * Contract for manga data: updates, listings and single mangas per source, cross-source search,
 * syncing, and the local favourites, recent history, reading progress and chapter lists. Listings
 * for screens come back as Cursors and lookups as model objects. Most methods declare Exception,
 * so callers must handle failures. ServiceFactory builds LocalCacheManager for this interface in
 * MOCK mode, MangaSyncManager in the default mode, and nothing in FAILED mode.
 */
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

public interface MangaService {
    List<MangaUpdateInfo> getMangaUpdates(final int sourceId, final String country) throws Exception;

    String getCountryName() throws Exception;

    Cursor queryRecentCursor(String type) throws Exception;

    List<Integer> getChapterDiffIds(List<MangaChapter> list, List<MangaChapter> chapterList);

    Cursor queryDownloadQueueCursor() throws Exception;

    Cursor queryFavoritesCursor(final String filter) throws Exception;

    Cursor queryDownloadedMangaCursor(final String filter) throws Exception;

    Cursor queryMangas(MangaSource source, String language, int status, List<String> categoryIds, int sortBy, String filter) throws Exception;

    /**
     * getMangaById takes only an id, while getManga also takes a sourceId.
     */
    Manga getMangaById(int mangaId) throws Exception;

    MangaSyncResult syncManga(String country, int sourceId, long lastUpdate) throws Exception;

    void saveMangaChapter(Manga manga, MangaChapter chapter) throws Exception;

    void saveReadingProgress(Manga manga, MangaChapter chapter, int index) throws Exception;

    /**
     * mangaIds is a List<Object>, the same element type that BaseDataAccess.deleteAllByIds takes.
     */
    void deleteRecentMangas(List<Object> mangaIds) throws Exception;

    Manga getManga(int mangaId, int sourceId) throws Exception;

    void deleteFavorites(List<Object> mangaIds) throws Exception;

    List<Integer> getChapterIds(int mangaId) throws Exception;

    /**
     * Returns a type nested in the MangaLatestFragment UI class, so this interface depends on that
     * fragment.
     */
    MangaLatestFragment.CursorResult getLatestMangaPage(int sourceId, String country, boolean refresh, int offset, int limit, String query) throws Exception;

    void deleteFavorite(Manga manga) throws Exception;

    void saveFavorite(Manga manga) throws Exception;

    Manga updateManga(int mangaId, int sourceId, Date since, boolean force) throws Exception;

    MangaInfoWrapper getMangaInfo(int sourceId, int mangaId) throws Exception;

    RecentManga getRecentManga(int id);

    void detectLocation() throws Exception;

    List<MangaCrossSearchResult> searchCrossSources(String sourceIds, String countries, String query) throws Exception;

    void syncFavorites() throws Exception;

    boolean isMangaFavorite(int mangaId);

    List<Manga> getMangasBySource(MangaSource source, String country) throws Exception;

    /**
     * The mangaIds and lastSyncs lists are separate parameters with separate element types.
     */
    List<Manga> getMangasByIds(List<Integer> mangaIds, List<Long> lastSyncs) throws Exception;
}

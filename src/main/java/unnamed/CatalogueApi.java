/*
 * Declares every call the app makes to the catalogue server. Each call declares Exception, so
 * network, parsing and server failures reach the caller. Most ids are boxed Integer or Long, which
 * lets the language accept null for them.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;

import java.util.Date;
import java.util.List;

/**
 * The catalogue server's calls, implemented by MangaRockApi.
 */
public interface CatalogueApi {
    List<MangaCrossSearchResult> crossSearchManga(String sourceIds, String countries, String query) throws Exception;

    ListMangaWrapper getMangaList(Integer sourceId, String country) throws Exception;

    /**
     * getManga takes the last update as a Date, while getMangaInfo below takes it as a long, so
     * callers must convert to match.
     */
    Manga getManga(Integer sourceId, Integer mangaId, Date lastUpdatedDate) throws Exception;

    MangaInfoWrapper getMangaInfo(Integer sourceId, Integer mangaId, long lastUpdatedDate) throws Exception;

    List<MangaSource> getMangaSources() throws Exception;

    MangaSyncResult syncManga(Long lastSyncTime, Integer sourceId, String country) throws Exception;

    List<String> getPageList(Integer chapterId, Integer sourceId) throws Exception;

    List<String> reloadPageList(Integer chapterId, Integer sourceId) throws Exception;

    List<MangaUpdateInfo> getUpdates(String country, int sourceId) throws Exception;

    List<Manga> getMangaByIds(List<Integer> mangaIdList, List<Long> timeList) throws Exception;

    void submitFeedback(String messageId, String deviceId) throws Exception;

    void updateSubscription(String deviceId, String alias) throws Exception;

    String getCountryName() throws Exception;

    List<Integer> filterMangaIds(List<Integer> ids, String country) throws Exception;
}

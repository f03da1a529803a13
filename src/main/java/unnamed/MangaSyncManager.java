/*
 * Keeps the local manga catalogue, chapters, favorites, recent reads and update lists in step with
 * a remote API. Most methods fetch through the ApiManager singleton's API, set the source on each
 * returned manga and write the result through the inherited repository, with ServiceAccessors
 * supplying the source, chapter and cache services. getMangaUpdates chains the steps: it loads a
 * source's full list when the source has no last update, syncs changes since the stored timestamp,
 * then replaces the stored update list. syncFavorites first fetches favorites missing locally,
 * then counts new chapters per favorite by comparing stored and fetched chapter lists. Returned
 * cursors are left for the caller to close.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSyncResult;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.lib.model.wrapper.ListMangaWrapper;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaLatestFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MangaSyncManager extends BaseService implements MangaService {
    /**
     * The context goes to BaseService, which supplies the repository and logger fields used
     * throughout.
     */
    public MangaSyncManager(Context context) {
        super(context);
    }

    @Override
    public List<MangaCrossSearchResult> searchCrossSources(String sourceIds, String countries, String query) throws Exception {
        // sourceIds and countries are passed through as single strings; nothing here splits or
        // checks them.
        return ApiManager.getInstance().getApi().crossSearchManga(sourceIds, countries, query);
    }

    /**
     * The value returned by getCountryName is stored as the app country, and location is marked
     * detected. The current source is then cleared and reloaded for that country, and every stored
     * download task id is reset in the scheduler.
     */
    @Override
    public void detectLocation() throws Exception {
        // The country is read through the cache manager's getCountryName.
        String country = ServiceAccessors.getCacheManager().getCountryName();
        this.logger.debug("LocationDetector", "Country name: " + country);
        AppPreferences.setAppCountry(country);
        AppPreferences.setUserLocationDetected(true);
        MangaSource source = ServiceAccessors.getSourceService().getDefaultSource();
        if (source != null) {
            // Deleting the whole source first also drops mangas that the new country's list lacks;
            // getMangasBySource alone would keep them, since it deletes only the mangas it is
            // about to insert.
            this.repository.deleteMangasBySource(source.getId());
            getMangasBySource(source, country);
        }
        // Only the ids the repository returns as unpersisted are passed to resetDownloads.
        List ids = this.repository.getUnpersistedTaskIds();
        DownloadScheduler.getInstance().resetDownloads((Long[]) ids.toArray(new Long[ids.size()]));
    }

    @Override
    public List<Manga> getMangasBySource(MangaSource mangaSource, String country) throws Exception {
        // The full list for the source and country arrives in one call; its timestamp becomes the
        // source's last update, which getMangaUpdates later hands to syncManga.
        ListMangaWrapper wrapper = ApiManager.getInstance().getApi().getMangaList(Integer.valueOf(mangaSource.getId()), country);
        List<Manga> list = wrapper.mangas;
        for (Manga manga : list) {
            manga.setSource(mangaSource);
        }
        mangaSource.setLastUpdate(wrapper.timestamp);
        ServiceAccessors.getSourceService().saveSource(mangaSource);
        this.logger.log("Deleting old mangas...");
        // The timestamps logged around each step show how long the delete and the insert take.
        this.logger.log(new Date(System.currentTimeMillis()) + "");
        // Rows for exactly these mangas are deleted and then inserted again rather than updated in
        // place; mangas absent from the list are left alone.
        this.repository.deleteMangas(list);
        this.logger.log(new Date(System.currentTimeMillis()) + "");
        this.logger.log("Start writing manga info for source #" + mangaSource + " @" + country);
        this.logger.log(new Date(System.currentTimeMillis()) + "");
        this.repository.insertMangas(list);
        // The source is flagged enabled only after the insert, and getMangaListCursor reads this
        // flag as loaded; a failure before this line leaves the flag unchanged.
        ServiceAccessors.getSourceService().setSourceEnabled(mangaSource.getId(), true);
        this.logger.log(new Date(System.currentTimeMillis()) + "");
        this.logger.log("Finish writing!!!");
        return list;
    }

    /**
     * A stored cursor is reused only if it is open, has rows and the source is flagged loaded;
     * otherwise it is closed and the list is fetched again. The caller owns the returned cursor.
     */
    public Cursor getMangaListCursor(MangaSource mangaSource, String country, boolean forceRefresh) throws Exception {
        if (!forceRefresh) {
            Cursor cursor = this.repository.queryMangaBySource(mangaSource.getId());
            boolean loaded = ServiceAccessors.getSourceService().isSourceEnabled(mangaSource.getId());
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && loaded) {
                this.logger.log("Manga list loaded from DB");
                return cursor;
            }
            // A cursor that is not reused is closed before the refetch.
            if (cursor != null) {
                cursor.close();
            }
        }
        // A forced refresh skips the stored cursor; after the fetch, the rows are queried again
        // from the repository.
        getMangasBySource(mangaSource, country);
        return this.repository.queryMangaBySource(mangaSource.getId());
    }

    @Override
    public Cursor queryMangas(MangaSource mangaSource, String language, int status, List<String> categoryIds, int sortBy, String filter) throws Exception {
        return this.repository.queryLibrary(mangaSource.getId(), language, status, categoryIds, sortBy, filter);
    }

    @Override
    public Manga updateManga(int mangaId, int sourceId, Date since, boolean force) throws Exception {
        Manga manga;
        // The source row is read by sourceId and its id is what the API call uses.
        MangaSource mangaSource = this.repository.queryById(Integer.valueOf(sourceId), MangaSource.class);
        Manga cachedManga = getMangaById(mangaId);
        List<MangaChapter> chapters = null;
        if (cachedManga != null) {
            chapters = this.repository.queryByField(cachedManga, MangaChapter.class, "manga_id");
            cachedManga.setChapters(chapters);
        }
        // The API is called when forced, when the manga is not stored, or when it has no stored
        // chapters; otherwise the stored manga with its chapters is returned without a network
        // call.
        if (force || cachedManga == null || chapters == null || chapters.size() <= 0) {
            manga = ApiManager.getInstance().getApi().getManga(Integer.valueOf(mangaSource.getId()), Integer.valueOf(mangaId), since);
            manga.setSource(mangaSource);
            manga.setLastViewed(System.currentTimeMillis());
            this.repository.createOrUpdateEntity(manga);
            // The category rows given by the fetched manga are deleted and written again, and
            // categoriesStr is rebuilt after that write so it reflects the new rows.
            this.repository.deleteMangaCategories(manga.getCategories());
            this.repository.createOrUpdateAll(manga.getCategories());
            manga.setCategoriesStr(this.repository.getCategoryNames(mangaId));
            // Read marks go from the chapters stored before this call onto the fetched chapters
            // before they are saved; chapters is still null when the manga was not stored.
            ServiceAccessors.getChapterService().markReadChapters(chapters, manga.getChapters());
            this.repository.createOrUpdateAll(manga.getChapters());
        } else {
            manga = cachedManga;
        }
        return manga;
    }

    @Override
    public Manga getMangaById(int mangaId) throws Exception {
        Manga manga = this.repository.queryById(Integer.valueOf(mangaId), Manga.class);
        if (manga != null) {
            manga.setCategoriesStr(this.repository.getCategoryNames(mangaId));
            manga.setFavorite(this.repository.queryById(Integer.valueOf(mangaId), Favorite.class));
        }
        return manga;
    }

    @Override
    public MangaInfoWrapper getMangaInfo(int sourceId, int mangaId) throws Exception {
        Manga storedManga = this.repository.queryById(Integer.valueOf(mangaId), Manga.class);
        List<MangaChapter> oldChapters = this.repository.queryChapters(mangaId, true);
        MangaSource source = ServiceAccessors.getSourceService().getSourceById(sourceId);
        // A manga not stored locally sends 0 as its last update.
        long lastUpdate = storedManga != null ? storedManga.getLastUpdate() : 0L;
        MangaInfoWrapper wrapper = ApiManager.getInstance().getApi().getMangaInfo(Integer.valueOf(sourceId), Integer.valueOf(mangaId), lastUpdate);
        // Stored data changes only when the reply is none of not available, not updated or
        // invalid.
        if (!wrapper.isNotAvailable && !wrapper.isNotUpdated && !wrapper.isInvalid) {
            wrapper.manga.setSource(source);
            wrapper.manga.setLastViewed(System.currentTimeMillis());
            this.repository.createOrUpdateEntity(wrapper.manga);
            Favorite favorite = this.repository.queryById(Integer.valueOf(mangaId), Favorite.class);
            if (favorite != null) {
                // A favorite with new chapters lowers the favorites-with-news counter by one, and
                // its own count is then reset to 0 and saved; for example, a counter of 4 and a
                // favorite with 2 new chapters give a counter of 3.
                int numberOfLatestFavorites = AppPreferences.getNumberOfLatestFavorites();
                if (favorite.getNumNewChapters() > 0) {
                    AppPreferences.setNumberOfLatestFavorites(numberOfLatestFavorites - 1);
                    this.logger.info("SyncMangaInfo", "Number of latest favorites: " + AppPreferences.getNumberOfLatestFavorites());
                }
                favorite.setNumNewChapters(0);
                this.repository.createOrUpdateEntity(favorite);
            }
            wrapper.manga.setFavorite(favorite);
            List<MangaChapter> chapters = wrapper.manga.getChapters();
            // New chapter ids are computed against the chapter list read at the top, before the
            // delete below removes those rows.
            wrapper.newChapterIds = getChapterDiffIds(oldChapters, chapters);
            ServiceAccessors.getChapterService().markReadChapters(oldChapters, chapters);
            if (storedManga != null) {
                // Old chapter rows are removed only when the manga was stored; then all fetched
                // chapters are written.
                this.repository.deleteChaptersByManga(mangaId);
            }
            this.repository.createOrUpdateAll(chapters);
            // A stored download info row takes the fresh name, thumbnail and chapter total.
            MangaDownloadInfo mangaDownloadInfo = this.repository.queryById(Integer.valueOf(mangaId), MangaDownloadInfo.class);
            if (mangaDownloadInfo != null) {
                mangaDownloadInfo.mangaName = wrapper.manga.getName();
                mangaDownloadInfo.thumbnailUrl = wrapper.manga.getThumbnailUrl();
                mangaDownloadInfo.totalChapters = wrapper.manga.getTotalChapters();
                this.repository.createOrUpdateEntity(mangaDownloadInfo);
            }
        }
        // A returned manga drops its categories and chapters and keeps only categoriesStr. The
        // plain-text answers carry no manga: a not-updated response returns normally without any
        // writes, the other two throw below.
        if (wrapper.manga != null) {
            wrapper.manga.setCategories(null);
            wrapper.manga.setChapters(null);
            wrapper.manga.setCategoriesStr(this.repository.getCategoryNames(mangaId));
        }
        if (wrapper.isNotAvailable) {
            throw new MangaNotAvailableException();
        }
        if (wrapper.isInvalid) {
            throw new MangaInvalidException();
        }
        return wrapper;
    }

    @Override
    public List<Integer> getChapterDiffIds(List<MangaChapter> oldChapters, List<MangaChapter> newChapters) {
        // Returns the ids of new chapters whose id matches no old chapter, in newChapters order. A
        // null or empty old list returns an empty list, so a first load reports no new chapters.
        boolean found = false;
        List<Integer> ids = new ArrayList<>();
        if (oldChapters == null || oldChapters.size() == 0) {
            return ids;
        }
        for (MangaChapter chapter : newChapters) {
            // Each id is added first and taken back off the end when a match is found. found and
            // previous stay false unless a match breaks the inner loop, so found is true only for
            // a match; for example, old ids 1,2 and new ids 1,2,3 give [3].
            ids.add(Integer.valueOf(chapter.getId()));
            boolean previous = found;
            for (MangaChapter oldChapter : oldChapters) {
                found = previous;
                if (chapter.getId() == oldChapter.getId()) {
                    found = true;
                    break;
                }
                previous = found;
            }
            if (found) {
                ids.remove(ids.size() - 1);
                found = false;
            }
        }
        return ids;
    }

    @Override
    public MangaSyncResult syncManga(String country, int sourceId, long lastUpdate) throws Exception {
        // The source's last update is set to the reply's timestamp and saved before any manga is
        // written.
        MangaSyncResult result = ApiManager.getInstance().getApi().syncManga(Long.valueOf(lastUpdate), Integer.valueOf(sourceId), country);
        long timestamp = result.getTimestamp();
        List<Manga> removedMangas = new ArrayList<>();
        List<Manga> changedMangas = new ArrayList<>();
        MangaSource source = ServiceAccessors.getSourceService().getSourceById(sourceId);
        source.setLastUpdate(timestamp);
        ServiceAccessors.getSourceService().saveSource(source);
        for (Manga manga : result.getMangas()) {
            // Mangas whose status equals "removed" are collected for deletion and never looked up.
            if (manga.getStatus().equals("removed")) {
                removedMangas.add(manga);
                continue;
            }
            // getManga may fetch and store a manga that is missing locally.
            Manga storedManga = getManga(manga.getId(), sourceId);
            manga.setSource(source);
            if (storedManga != null) {
                // A stored manga whose last update is at or past the reply's syncing last update
                // is skipped. Otherwise the written row keeps the stored last update, not the
                // reply's, and getMangaInfo later sends that older value to the API.
                if (storedManga.getLastUpdate() >= manga.getSyncingLastUpdate()) {
                    continue;
                }
                manga.setLastUpdate(storedManga.getLastUpdate());
            }
            changedMangas.add(manga);
        }
        // Changed mangas are written before removed ones are deleted.
        this.repository.createOrUpdateAll(changedMangas);
        this.repository.deleteMangas(removedMangas);
        return result;
    }

    @Override
    public List<MangaUpdateInfo> getMangaUpdates(int sourceId, String country) throws Exception {
        MangaSource source = ServiceAccessors.getSourceService().getSourceById(sourceId);
        // A last update of 0 or less makes the full list load first; the cursor is closed at once,
        // and the source is read again to pick up the timestamp getMangasBySource saved.
        if (source.getLastUpdate() <= 0) {
            getMangaListCursor(source, country, false).close();
            source = ServiceAccessors.getSourceService().getSourceById(sourceId);
        }
        syncManga(country, sourceId, source.getLastUpdate());
        List<MangaUpdateInfo> updates = ApiManager.getInstance().getApi().getUpdates(country, sourceId);
        // Stored updates for the source are replaced only when the API returns a list; on a null
        // reply they stay, but the local sync time is still set.
        if (updates != null) {
            this.logger.debug("MangaUpdateInfo", "Deleting manga update " + String.valueOf(sourceId));
            int deleted = this.repository.deleteUpdatesBySource(sourceId);
            this.logger.debug("MangaUpdateInfo", String.valueOf(String.valueOf(deleted)) + " rows deleted");
            this.logger.debug("MangaUpdateInfo", "Storing manga update " + String.valueOf(sourceId));
            this.repository.createOrUpdateAll(updates);
            this.logger.debug("MangaUpdateInfo", "Storing completed.");
        }
        // lastLocalSynced feeds the staleness check in getLatestMangaPage.
        source.setLastLocalSynced(System.currentTimeMillis());
        this.repository.createOrUpdateEntity(source);
        return updates;
    }

    @Override
    public MangaLatestFragment.CursorResult getLatestMangaPage(int sourceId, String country, boolean refresh, int offset, int limit, String query) throws Exception {
        // The rows always come from the local store; for example, a last local sync 31 minutes ago
        // marks the result stale and 29 minutes ago does not.
        Cursor cursor = this.repository.queryMangaUpdates(sourceId, country, offset, limit, query);
        // Local data counts as stale after 30 minutes
        return new MangaLatestFragment.CursorResult(cursor, System.currentTimeMillis() - ServiceAccessors.getSourceService().getSourceById(sourceId).getLastLocalSynced() > 1800000L);
    }

    @Override
    public List<Integer> getChapterIds(int mangaId) throws Exception {
        // Returns null, not an empty list, when no update info is stored for the manga.
        MangaUpdateInfo mangaUpdateInfo = this.repository.queryById(Integer.valueOf(mangaId), MangaUpdateInfo.class);
        return mangaUpdateInfo != null ? mangaUpdateInfo.getChapterIds() : null;
    }

    @Override
    public List<Manga> getMangasByIds(List<Integer> mangaIds, List<Long> lastSyncs) throws Exception {
        return ApiManager.getInstance().getApi().getMangaByIds(mangaIds, lastSyncs);
    }

    /**
     * Walks every favorite, finds those whose manga row or stored chapters are missing, and
     * fetches them in batches, storing each with the source id recorded in its favorite.
     */
    private void refreshMangaSources() throws Exception {
        Cursor cursor = this.repository.queryFavoritesByName((String) null);
        // Maps manga id to source id; keys are unique, so a manga listed twice is fetched once.
        SparseIntArray sourceIds = new SparseIntArray();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int mangaId = cursor.getInt(cursor.getColumnIndex("manga_id"));
            int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
            Manga manga = this.repository.queryById(Integer.valueOf(mangaId), Manga.class);
            List<MangaChapter> chapters = this.repository.queryChapters(mangaId, true);
            if (manga == null || CollectionUtils.isNullOrEmpty(chapters)) {
                sourceIds.put(mangaId, sourceId);
            }
            // Fetch missing mangas in batches of up to 100
            if (sourceIds.size() > 0 && (sourceIds.size() >= 100 || cursor.isLast())) {
                // The isLast test flushes the final partial batch; for example, 250 missing mangas
                // are fetched as 100, 100 and 50.
                List<Long> lastSyncs = new ArrayList<>();
                List<Integer> mangaIds = new ArrayList<>();
                for (int i = 0; i < sourceIds.size(); i++) {
                    // Each id is sent with a last sync of 0.
                    lastSyncs.add(Long.valueOf(0L));
                    mangaIds.add(Integer.valueOf(sourceIds.keyAt(i)));
                }
                for (Manga fetchedManga : getMangasByIds(mangaIds, lastSyncs)) {
                    // The source for each fetched manga comes from the map, so the map is cleared
                    // only after the batch is stored. Ids the server no longer has come back null.
                    if (fetchedManga != null) {
                        int fetchedSourceId = sourceIds.get(fetchedManga.getId());
                        fetchedManga.setSource(ServiceAccessors.getSourceService().getSourceById(fetchedSourceId));
                        this.repository.createOrUpdateEntity(fetchedManga);
                        this.repository.createOrUpdateAll(fetchedManga.getChapters());
                    }
                }
                sourceIds.clear();
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public void syncFavorites() throws Exception {
        // Missing favorites are fetched first so that the comparison below has stored mangas and
        // chapters to work against.
        refreshMangaSources();
        Cursor cursor = this.repository.queryFavoritesSync();
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            List<Integer> mangaIds = new ArrayList<>();
            List<Long> lastSyncs = new ArrayList<>();
            Set<Integer> updatedMangaIds = new HashSet<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // All favorites are read into parallel lists of manga id and last sync, and any
                // favorite already carrying new chapters is counted as updated before any fetch.
                Favorite favorite = new Favorite().fromCursor(cursor);
                mangaIds.add(Integer.valueOf(favorite.getMangaId()));
                lastSyncs.add(Long.valueOf(favorite.getLastSync()));
                if (favorite.getNumNewChapters() > 0) {
                    updatedMangaIds.add(favorite.getMangaId());
                }
                cursor.moveToNext();
            }
            cursor.close();
            // Check favorites for new chapters in batches of 200
            int i = 0;
            while (i < mangaIds.size()) {
                // Equal subList bounds keep ids and last syncs aligned; for example, 450 favorites
                // go as 200, 200 and 50.
                List<Integer> mangaIdBatch = mangaIds.subList(i, Math.min(i + 200, mangaIds.size()));
                List<Long> lastSyncBatch = lastSyncs.subList(i, Math.min(i + 200, lastSyncs.size()));
                // Fetched through the cache manager; null entries and mangas not stored locally
                // are skipped.
                for (Manga manga : ServiceAccessors.getCacheManager().getMangasByIds(mangaIdBatch, lastSyncBatch)) {
                    if (manga != null) {
                        Manga storedManga = this.repository.queryById(Integer.valueOf(manga.getId()), Manga.class);
                        if (storedManga != null) {
                            List<MangaChapter> chapters = this.repository.queryByField(storedManga, MangaChapter.class, "manga_id");
                            storedManga.setChapters(chapters);
                            // A manga with any new chapter gets its favorite rewritten from the
                            // fetched manga, keeping the stored source id and setting the new
                            // chapter count.
                            List<Integer> newChapterIds = ServiceAccessors.getCacheManager().getChapterDiffIds(chapters, manga.getChapters());
                            if (newChapterIds.size() > 0) {
                                updatedMangaIds.add(manga.getId());
                                Favorite storedFavorite = this.repository.queryById(Integer.valueOf(manga.getId()), Favorite.class);
                                Favorite favorite = new Favorite(manga);
                                favorite.setSourceId(storedFavorite.getSourceId());
                                favorite.setNumNewChapters(newChapterIds.size());
                                this.repository.createOrUpdateEntity(favorite);
                            }
                            // Download info is refreshed for every fetched manga that is stored,
                            // whether or not it has new chapters.
                            MangaDownloadInfo mangaDownloadInfo = this.repository.queryById(Integer.valueOf(manga.getId()), MangaDownloadInfo.class);
                            if (mangaDownloadInfo != null) {
                                mangaDownloadInfo.mangaName = manga.getName();
                                mangaDownloadInfo.thumbnailUrl = manga.getThumbnailUrl();
                                mangaDownloadInfo.totalChapters = manga.getTotalChapters();
                                this.repository.createOrUpdateEntity(mangaDownloadInfo);
                            }
                        }
                    }
                }
                i += 200;
            }
            // The counter holds the number of distinct favorites with new chapters, since the set
            // counts each manga once.
            AppPreferences.setNumberOfLatestFavorites(updatedMangaIds.size());
            this.logger.info("SyncFavorite", "Number of latest update of favorites: " + updatedMangaIds.size());
            return;
        }
        // Reached when the favorites cursor is closed or has no rows; the counter is then left
        // unchanged.
        cursor.close();
    }

    @Override
    public void saveFavorite(Manga manga) throws Exception {
        // A manga without a source takes the source of its stored row, or stays without one when
        // no row is stored.
        if (manga.getSource() == null) {
            manga.setSource(getSourceOfManga(manga.getId()));
        }
        Favorite favorite = new Favorite(manga);
        this.repository.createOrUpdateEntity(favorite);
    }

    private MangaSource getSourceOfManga(int mangaId) {
        Manga manga = this.repository.queryById(Integer.valueOf(mangaId), Manga.class);
        return manga == null ? null : manga.getSource();
    }

    @Override
    public void deleteFavorite(Manga manga) throws Exception {
        this.repository.deleteById(Integer.valueOf(manga.getId()), Favorite.class);
    }

    @Override
    public Cursor queryFavoritesCursor(String str) throws Exception {
        return this.repository.queryFavorites(str);
    }

    @Override
    public Cursor queryDownloadedMangaCursor(String str) throws Exception {
        return this.repository.queryDownloadedManga(str);
    }

    @Override
    public Cursor queryDownloadQueueCursor() throws Exception {
        return this.repository.queryQueueSummary();
    }

    @Override
    public void saveMangaChapter(Manga manga, MangaChapter mangaChapter) throws Exception {
        // Saving a chapter records it as the recent read at page 0.
        saveReadingProgress(manga, mangaChapter, 0);
    }

    @Override
    public void saveReadingProgress(Manga manga, MangaChapter mangaChapter, int i) throws Exception {
        // Builds one RecentManga row from the manga, its source and the chapter, stamped with the
        // current time; manga.getSource() is dereferenced, so the manga needs a source.
        RecentManga recentManga = new RecentManga();
        recentManga.setMangaId(manga.getId());
        recentManga.setSourceId(manga.getSource().getId());
        recentManga.setChapId(mangaChapter.getId());
        recentManga.setMangaName(manga.getName());
        recentManga.setChapName(mangaChapter.getTitle());
        recentManga.setThumbnailUrl(manga.getThumbnailUrl());
        recentManga.setReadTime(System.currentTimeMillis());
        recentManga.setCurrentPage(i);
        this.repository.createOrUpdateEntity(recentManga);
    }

    @Override
    public Cursor queryRecentCursor(String str) throws Exception {
        return this.repository.queryRecentManga(str);
    }

    @Override
    public void deleteRecentMangas(List<Object> list) throws Exception {
        // Removes the recent-read rows whose ids are listed.
        this.repository.deleteAllByIds(list, RecentManga.class);
    }

    @Override
    public RecentManga getRecentManga(int mangaId) {
        return this.repository.queryById(Integer.valueOf(mangaId), RecentManga.class);
    }

    @Override
    public Manga getManga(int mangaId, int sourceId) throws Exception {
        Manga manga = this.repository.queryById(Integer.valueOf(mangaId), Manga.class);
        // A manga missing locally is fetched with force and a since date of the epoch, and
        // updateManga stores it before returning.
        return manga == null ? updateManga(mangaId, sourceId, new Date(0L), true) : manga;
    }

    @Override
    public void deleteFavorites(List<Object> list) throws Exception {
        // Removes the favorite rows whose ids are listed.
        this.repository.deleteAllByIds(list, Favorite.class);
    }

    @Override
    public String getCountryName() throws Exception {
        return ApiManager.getInstance().getApi().getCountryName();
    }

    @Override
    public boolean isMangaFavorite(int mangaId) {
        return true;
    }
}

/*
 * Keeps the list of manga sources in three tiers: an in-memory field, the local database tables
 * for sources and their category maps and headers, and a download from the remote API. getSources
 * fills the memory copy from the first tier that has data. Lookups such as getSourceById and
 * isSourceEnabled check memory before falling back to the database and then to a forced download.
 * Writes go to the database row and are mirrored into the cached object with the same id, so the
 * two tiers agree. resetSources drops the memory copy without touching the database.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSourceStatus;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.lib.model.SourceHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MangaSourceRepository extends BaseService implements SourceService {
    /**
     * In-memory copy of the source list. It is null until getSources loads it and again after
     * resetSources; the other methods read it only when sourcesLoaded is true.
     */
    private List<MangaSource> sources;
    /**
     * Becomes true once sources holds a list from the database or the API. hasSources reports this
     * flag and does not query the database.
     */
    private boolean sourcesLoaded;

    public MangaSourceRepository(Context context) {
        super(context);
    }

    /**
     * Writes only the given columns to the MangaSource row with this id. The cache is not touched
     * here, which is why callers patch the cached object themselves.
     */
    public void updateSourceRow(int sourceId, ContentValues contentValues) {
        repository.updateByIntColumn("MangaSource", "id", sourceId, contentValues);
    }

    /**
     * Persists only lastUpdate, then copies it onto the cached source with the same id, stopping
     * at the first match. When nothing is cached, only the database changes.
     */
    @Override
    public void saveSource(MangaSource sourceUpdate) {
        ContentValues update = new ContentValues();
        update.put("lastUpdate", Long.valueOf(sourceUpdate.getLastUpdate()));
        updateSourceRow(sourceUpdate.getId(), update);
        if (sources != null) {
            Iterator<MangaSource> it = sources.iterator();
            while (it.hasNext()) {
                MangaSource source = it.next();
                if (source.getId() == sourceUpdate.getId()) {
                    source.setLastUpdate(sourceUpdate.getLastUpdate());
                    return;
                }
            }
        }
    }

    /**
     * Follows the same pattern as saveSource for the selected column, so a later getSources(false)
     * served from memory still reflects the user's choice.
     */
    public void updateUserSelected(MangaSource sourceUpdate) {
        ContentValues update = new ContentValues();
        update.put("selected", Boolean.valueOf(sourceUpdate.isUserSelected()));
        updateSourceRow(sourceUpdate.getId(), update);
        if (sources != null) {
            Iterator<MangaSource> it = sources.iterator();
            while (it.hasNext()) {
                MangaSource source = it.next();
                if (source.getId() == sourceUpdate.getId()) {
                    source.setUserSelected(sourceUpdate.isUserSelected());
                    return;
                }
            }
        }
    }

    /**
     * Serves memory, then the database, then the network; isForceUpdate skips the first two. A
     * database query that returns null or an empty list also falls through to the download, even
     * when isForceUpdate is false.
     */
    @Override
    public List<MangaSource> getSources(boolean isForceUpdate) throws Exception {
        logger.debug("getAllMangaSources", "Loading manga sources, refresh = " + String.valueOf(isForceUpdate));
        if (!isForceUpdate) {
            if (sources != null) {
                logger.debug("getAllMangaSources", "Manga sources are loaded from Memory.");
                return sources;
            }
            logger.debug("getAllMangaSources", "Loading manga sources from DB.");
            List<MangaSource> itemsFromDb = repository.queryAll(MangaSource.class);
            if (itemsFromDb != null && itemsFromDb.size() > 0) {
                logger.debug("getAllMangaSources", "Loading category maps for manga sources.");
                // Category maps and headers live in their own tables keyed by source_id. Each
                // loaded source gets its lists attached, and each child gets its back-reference
                // set to that source.
                for (MangaSource source : itemsFromDb) {
                    List<SourceCategoryMap> categoryMaps = repository.queryByField(source, SourceCategoryMap.class, "source_id");
                    source.setCategoryMap(categoryMaps);
                    for (SourceCategoryMap categoryMap : categoryMaps) {
                        categoryMap.setSource(source);
                    }
                }
                for (MangaSource source : itemsFromDb) {
                    List<SourceHeader> sourceHeaders = repository.queryByField(source, SourceHeader.class, "source_id");
                    source.setHeaders(sourceHeaders);
                    for (SourceHeader sourceHeader : sourceHeaders) {
                        sourceHeader.setSource(source);
                    }
                }
                sources = itemsFromDb;
                sourcesLoaded = true;
                logger.debug("getAllMangaSources", "Manga sources are loaded from DB.");
                return itemsFromDb;
            }
            logger.debug("getAllMangaSources", "Manga sources do not exist in DB.");
        }
        logger.debug("getAllMangaSources", "Downloading manga sources.");
        // This local list shadows the field. The field is replaced only at the end, after
        // everything has been stored.
        List<MangaSource> sources = ApiManager.getInstance().getApi().getMangaSources();
        for (MangaSource source : sources) {
            // Downloaded sources start with lastUpdate 0. Any source that already existed locally
            // gets its stored value back in the loop below.
            source.setLastUpdate(0);
        }
        // Carry the local user state over to the downloaded sources
        List<MangaSource> frommangasources = sourcesLoaded ? this.sources : repository.queryAll(MangaSource.class);
        for (MangaSource user : frommangasources) {
            for (MangaSource source : sources) {
                if (source.getId() == user.getId()) {
                    source.setUserSelected(user.isUserSelected());
                    source.setLastUpdate(user.getLastUpdate());
                    source.setLastLocalSynced(user.getLastLocalSynced());
                    source.setComplete(user.isComplete());
                }
            }
        }
        logger.debug("getAllMangaSources", "Storing manga sources to DB.");
        repository.createOrUpdateAll(sources);
        logger.debug("getAllMangaSources", "Storing category maps for manga sources to DB.");
        // Both child tables are emptied before re-inserting, so afterwards they hold only the maps
        // and headers of this download.
        repository.clearTable(SourceCategoryMap.class);
        for (MangaSource source : sources) {
            repository.createOrUpdateAll(source.getCategoryMap());
        }
        logger.debug("getAllMangaSources", "Storing source headers to DB.");
        repository.clearTable(SourceHeader.class);
        for (MangaSource source : sources) {
            repository.createOrUpdateAll(source.getHeaders());
        }
        this.sources = sources;
        sourcesLoaded = true;
        logger.debug("getAllMangaSources", "Storing manga sources completed.");
        return sources;
    }

    /**
     * Keeps sources that are both user-selected and ENABLED, then sorts them. With languages de,
     * en and fr, the order becomes en, de, fr. Two sources of the same language are ordered by
     * name using String.compareTo, so uppercase names sort before lowercase ones.
     */
    @Override
    public List<MangaSource> getAllSources() throws Exception {
        List<MangaSource> dbSources = getSources(false);
        ArrayList selectedSources = new ArrayList();
        for (MangaSource source : dbSources) {
            if (source.isUserSelected() && source.getStatus().equals(MangaSourceStatus.ENABLED)) {
                selectedSources.add(source);
            }
        }
        // English sources first, then by language, then by name
        Collections.sort(selectedSources, new Comparator<MangaSource>() {
            @Override
            public int compare(MangaSource lhs, MangaSource rhs) {
                if (!lhs.getLanguage().equals(rhs.getLanguage())) {
                    return !lhs.getLanguage().equals("en") ? !rhs.getLanguage().equals("en") ? lhs.getLanguage().compareTo(rhs.getLanguage()) : 1 : -1;
                } else {
                    return lhs.getSourceName().compareTo(rhs.getSourceName());
                }
            }
        });
        return selectedSources;
    }

    /**
     * Reports only the in-memory flag, so sources that sit in the database but are not yet loaded
     * count as absent.
     */
    @Override
    public boolean hasSources() {
        return sourcesLoaded;
    }

    /**
     * A stored preference of -1 means no choice has been made yet. Otherwise the sorted, filtered
     * list is searched for the source with id 4, then for its first ENABLED entry. The pick is
     * saved so later calls go straight through getSourceById; when nothing qualifies, it returns
     * null and the preference stays -1.
     */
    @Override
    public MangaSource getDefaultSource() throws Exception {
        int sourceId = AppPreferences.getMangaSource();
        if (sourceId != -1) {
            return getSourceById(sourceId);
        }
        MangaSource defaultSource = null;
        List<MangaSource> mangaSources = getAllSources();
        if (mangaSources != null) {
            for (MangaSource source : mangaSources) {
                if (source.getId() == 4 && source.getStatus().equals(MangaSourceStatus.ENABLED)) {
                    defaultSource = source;
                    break;
                }
            }
            if (defaultSource == null) {
                for (MangaSource source : mangaSources) {
                    if (source.getStatus().equals(MangaSourceStatus.ENABLED)) {
                        defaultSource = source;
                        break;
                    }
                }
            }
        }
        if (defaultSource != null) {
            AppPreferences.setMangaSource(defaultSource.getId());
        }
        return defaultSource;
    }

    /**
     * Saves only the selected flag of each given source; all other fields are ignored.
     */
    @Override
    public void saveSources(List<MangaSource> sources) throws Exception {
        for (MangaSource mangaSource : sources) {
            updateUserSelected(mangaSource);
        }
    }

    /**
     * Looks in the cache, then the database, then forces a full download and asks the database
     * again. It can still return null when the id is unknown after the download.
     */
    @Override
    public MangaSource getSourceById(int sourceId) throws Exception {
        if (sourcesLoaded) {
            for (MangaSource mangaSource : sources) {
                if (mangaSource.getId() == sourceId) {
                    return mangaSource;
                }
            }
        }
        MangaSource mangaSource = repository.queryById(Integer.valueOf(sourceId), MangaSource.class);
        if (mangaSource != null) {
            return mangaSource;
        }
        getSources(true);
        return repository.queryById(Integer.valueOf(sourceId), MangaSource.class);
    }

    /**
     * When getSourceById gives null, a second forced download is made, and null is returned if
     * that also fails. Headers are read from the database rather than from the cached source
     * object.
     */
    @Override
    public List<SourceHeader> getSourceHeaders(int sourceId) throws Exception {
        MangaSource source = getSourceById(sourceId);
        if (source == null) {
            getSources(true);
            source = getSourceById(sourceId);
        }
        return source == null ? null : repository.queryByField(source, SourceHeader.class, "source_id");
    }

    @Override
    public void resetSources() {
        sources = null;
        sourcesLoaded = false;
    }

    /**
     * Sets the complete flag on every cached source with this id and on the database row. An id
     * with no database row changes only the cache.
     */
    @Override
    public void setSourceEnabled(int mangaSource, boolean enabled) throws Exception {
        if (sourcesLoaded) {
            for (MangaSource source : sources) {
                if (source.getId() == mangaSource) {
                    source.setComplete(enabled);
                }
            }
        }
        MangaSource source = repository.queryById(Integer.valueOf(mangaSource), MangaSource.class);
        if (source != null) {
            source.setComplete(enabled);
            repository.createOrUpdateEntity(source);
        }
    }

    /**
     * Reads the complete flag from the cache when it is loaded, otherwise from the database. An
     * unknown id gives false.
     */
    @Override
    public boolean isSourceEnabled(int mangaSource) throws Exception {
        if (!sourcesLoaded) {
            MangaSource source = repository.queryById(Integer.valueOf(mangaSource), MangaSource.class);
            return source != null ? source.isComplete() : false;
        } else {
            for (MangaSource source : sources) {
                if (source.getId() == mangaSource) {
                    return source.isComplete();
                }
            }
            MangaSource source = repository.queryById(Integer.valueOf(mangaSource), MangaSource.class);
            return source != null ? source.isComplete() : false;
        }
    }

    /**
     * Empties the favorites, recent and download task tables; sources and their selection state
     * stay as they are.
     */
    @Override
    public void clearUserData() throws Exception {
        repository.clearTable(Favorite.class);
        repository.clearTable(RecentManga.class);
        repository.clearTable(DownloadTask.class);
    }
}

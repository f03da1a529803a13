/*
 * Runs OrmliteMangaCache against a real Robolectric SQLite database. Each test gets the singleton
 * in open(), and close() releases the ORMLite helper and clears the singleton so the next
 * getInstance builds a new one. Fixed manga, sources, favourites, recent reads and download tasks
 * are written, then the cursors and values the cache returns are checked. The tests cover library
 * filtering and sorting, category names, favourites, history, the download queue summary, recovery
 * after a failed insert, and the upgrade from a version 5 file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.RecentManga;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrmliteMangaCacheTest {
    /**
     * Set again before every test.
     */
    private OrmliteMangaCache cache;

    @Before
    public void open() {
        cache = OrmliteMangaCache.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Also called in the middle of the upgrade test to reopen the file.
     */
    @After
    public void close() throws Exception {
        OpenHelperManager.releaseHelper();
        Field instance = OrmliteMangaCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void firstRunCreatesTheSchemaAndCloseReleasesIt() {
        // A first run builds the schema straight at version 8.
        assertEquals(8, cache.database.getVersion());
        List<String> tables = column(cache.database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null), "name");
        assertTrue(tables.containsAll(Arrays.asList("Manga", "MangaSource", "SourceCategoryMap", "Favorites", "RecentManga",
                "MangaUpdate", "DownloadTask", "Request", "RequestHeader", "Bookmark", "ScheduledTask")));
        // Releasing the helper closes the database.
        OpenHelperManager.releaseHelper();
        assertFalse(cache.database.isOpen());
        // Takes a helper again so that the release in close() still has one to release.
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    @Test
    public void catalogueFiltersByStatusCategoryAndSearchAndSortsThreeWays() throws Exception {
        cache.insertMangas(catalogue());
        // Source 1 only, so Delta is left out. Sort 0 follows lastUpdate descending (300, 200, 100
        // gives 2, 3, 1), sort 1 follows name (Alpha, Beta, Gamma), and sort 2 follows rank
        // descending (3, 2, 1 gives 1, 3, 2).
        assertEquals(Arrays.asList("2", "3", "1"), library(0, null, 0, null));
        assertEquals(Arrays.asList("1", "2", "3"), library(0, null, 1, null));
        assertEquals(Arrays.asList("1", "3", "2"), library(0, null, 2, null));
        // Status 1 keeps completed manga (Gamma 200, Alpha 100) and status 2 keeps the rest.
        assertEquals(Arrays.asList("3", "1"), library(1, null, 0, null));
        assertEquals(Arrays.asList("2"), library(2, null, 0, null));
        // Beta has category 3 and Gamma has 7, but only Alpha has both, so every listed category
        // must match.
        assertEquals(Arrays.asList("1"), library(0, Arrays.asList("3", "7"), 0, null));
        // "al" is in Alpha's name and in Gamma's author
        assertEquals(Arrays.asList("3", "1"), library(0, null, 0, "al"));
    }

    @Test
    public void categoryNamesOfStoredManga() throws Exception {
        MangaSource source = source(1, "One");
        // Maps category ids 3 and 7 of source 1 to their names.
        SourceCategoryMap action = new SourceCategoryMap(source, 3);
        action.setCategoryName("Action");
        SourceCategoryMap drama = new SourceCategoryMap(source, 7);
        drama.setCategoryName("Drama");
        cache.createOrUpdateAll(Arrays.asList(action, drama));
        cache.insertMangas(catalogue());
        // Alpha's ".3..7." becomes its names joined with a comma and a space.
        assertEquals("Action, Drama", cache.getCategoryNames(1));
        // Delta came without categories
        assertEquals("None", cache.getCategoryNames(4));
    }

    @Test
    public void contentValuesOfAParsedMangaKeepItsCompletedFlag() throws Exception {
        // Goes through JSON parsing and toContentValues, then reads the row back through the DAO.
        Manga manga = new Manga().fromJson(new JSONObject("{\"mid\":5,\"name\":\"Echo\",\"completed\":true,\"status\":\"new\"}"));
        manga.setSource(source(1, null));
        cache.database.insert(Manga.TABLE_NAME, null, manga.toContentValues());
        assertTrue(cache.queryById(5, Manga.class).isCompleted());
    }

    @Test
    public void failedInsertRebuildsTheTableOutsideATransaction() throws Exception {
        List<Manga> mangas = catalogue();
        // Alpha appears twice, so the batch insert fails.
        mangas.add(mangas.get(0));
        cache.insertMangas(mangas);
        assertFalse(cache.database.inTransaction());
        // After the failure the table is rebuilt empty and no transaction is left open, so the
        // next insert works.
        assertEquals(Collections.emptyList(), library(0, null, 0, null));
        cache.insertMangas(catalogue());
        assertEquals(3, library(0, null, 0, null).size());
    }

    @Test
    public void favouritesAreGroupedBySourceAndSearched() throws Exception {
        cache.createOrUpdateAll(Arrays.asList(source(1, "One"), source(2, "Two")));
        List<Favorite> favorites = new ArrayList<Favorite>();
        for (Manga manga : catalogue()) {
            favorites.add(new Favorite(manga));
        }
        // Saved in reverse so the order of the query cannot simply follow insertion order.
        Collections.reverse(favorites);
        cache.createOrUpdateAll(favorites);
        Cursor cursor = cache.queryFavorites(null);
        assertEquals(Arrays.asList("1", "2", "3", "4"), column(cursor, "_id"));
        // Each favourite carries its source's name.
        assertEquals(Arrays.asList("One", "One", "One", "Two"), column(cache.queryFavorites(null), "sourceName"));
        // "al" matches Alpha's name and Gamma's author, Alma.
        assertEquals(Arrays.asList("1", "3"), column(cache.queryFavorites("al"), "_id"));
    }

    @Test
    public void recentHistoryIsNewestFirstAndSearchedByMangaOrChapter() {
        recent(1, "Alpha", "Chapter 4", 100);
        recent(2, "Beta", "Chapter 9", 300);
        recent(3, "Gamma", "Extra", 200);
        // Alpha is read a second time. It stays one row and goes first with read time 400, ahead
        // of Beta (300) and Gamma (200).
        recent(1, "Alpha", "Chapter 5", 400);
        assertEquals(Arrays.asList("1", "2", "3"), column(cache.queryRecentManga(null), "_id"));
        // "chapter" matches "Chapter" in any case; Gamma's chapter is "Extra".
        assertEquals(Arrays.asList("1", "2"), column(cache.queryRecentManga("chapter"), "_id"));
        assertEquals(Arrays.asList("3"), column(cache.queryRecentManga("gam"), "_id"));
    }

    @Test
    public void queueSummaryCountsRunningAndQueuedTasksPerManga() throws Exception {
        cache.insertMangas(catalogue());
        // Manga 1 has two tasks with status 1, manga 2 has one with status 1 and one with 192, and
        // manga 3 has one with 200.
        cache.createOrUpdateAll(Arrays.asList(task(1, 1), task(1, 1), task(2, 1), task(2, 192), task(3, 200)));
        DownloadTask deleted = task(3, 1);
        deleted.deleted = true;
        DownloadTask removed = task(3, 1);
        removed.state = 2;
        DownloadTask readerOnly = task(4, 192);
        readerOnly.persisted = false;
        // A deleted task, a task with state 2 and a task that is not persisted count for nothing.
        // This leaves manga 3 with only its status 200 task and manga 4 with none, so neither
        // appears.
        cache.createOrUpdateAll(Arrays.asList(deleted, removed, readerOnly));
        Cursor cursor = cache.queryQueueSummary();
        assertEquals(Arrays.asList("2", "1"), column(cursor, "_id"));
        // Status 192 counts as downloading and status 1 as queuing, so manga 2 has 1 of each and
        // manga 1 has 0 and 2.
        assertEquals(Arrays.asList("1", "0"), column(cursor, "num_downloading"));
        assertEquals(Arrays.asList("1", "2"), column(cursor, "num_queuing"));
    }

    @Test
    public void upgradeFromVersion5KeepsRowsAndAddsTheNewSchema() throws Exception {
        // a version 5 file: no Bookmark table, no MangaSource.is_complete
        cache.database.execSQL("DROP TABLE Bookmark");
        cache.database.execSQL("ALTER TABLE MangaSource DROP COLUMN is_complete");
        cache.database.execSQL("INSERT INTO MangaSource (id, sourceName) VALUES (1, 'One')");
        cache.insertMangas(catalogue());
        // Marking the file as version 5 makes reopening run the upgrade steps from 5 to 8.
        cache.database.setVersion(5);
        close();
        open();
        assertEquals(8, cache.database.getVersion());
        assertEquals(3, library(0, null, 0, null).size());
        // PoolEntry has to be writable after the upgrade, and its doNotRemove flag has to survive
        // a read.
        cache.createOrUpdateEntity(new PoolEntry(7, true));
        assertTrue(cache.queryById(7L, PoolEntry.class).doNotRemove);
        MangaSource source = cache.queryById(1, MangaSource.class);
        assertNotNull(source);
        source.setComplete(true);
        cache.createOrUpdateEntity(source);
        // The upgrade has added is_complete back, and true is stored as 1.
        assertEquals(Arrays.asList("1"), column(cache.database.rawQuery("SELECT is_complete FROM MangaSource", null), "is_complete"));
    }

    /**
     * Always source 1, with null for the second argument.
     */
    private List<String> library(int status, List<String> categories, int sortBy, String filter) {
        return column(cache.queryLibrary(1, null, status, categories, sortBy, filter), "_id");
    }

    /**
     * Reads every row, then rewinds to before the first row so the same cursor can be read again
     * by the next call.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        cursor.moveToPosition(-1);
        return values;
    }

    private static MangaSource source(int id, String name) {
        MangaSource source = new MangaSource();
        source.setId(id);
        source.setSourceName(name);
        return source;
    }

    // source 1: Alpha, Beta, Gamma; source 2: Delta, with no categories
    private static List<Manga> catalogue() {
        List<Manga> mangas = new ArrayList<Manga>();
        mangas.add(manga(1, "Alpha", "Kim", true, 3, 100, ".3..7.", 1));
        mangas.add(manga(2, "Beta", "Lee", false, 1, 300, ".3.", 1));
        mangas.add(manga(3, "Gamma", "Alma", true, 2, 200, ".7.", 1));
        mangas.add(manga(4, "Delta", "Kim", false, 0, 0, null, 2));
        return mangas;
    }

    private static Manga manga(int id, String name, String author, boolean completed, int rank, long lastUpdate,
                               String categories, int sourceId) {
        Manga manga = new Manga();
        manga.setId(id);
        manga.setName(name);
        manga.setAuthor(author);
        manga.setCompleted(completed);
        manga.setRank(rank);
        manga.setLastUpdate(lastUpdate);
        manga.setCategoryIds(categories);
        manga.setSource(source(sourceId, null));
        return manga;
    }

    private static void recent(int mangaId, String name, String chapter, long readTime) {
        RecentManga recent = new RecentManga();
        recent.setMangaId(mangaId);
        recent.setMangaName(name);
        recent.setChapName(chapter);
        recent.setReadTime(readTime);
        // save() has to report success, or the history test is wrong from the start.
        assertTrue(recent.save());
    }

    /**
     * Persisted by default; tests change state, deleted or persisted afterwards.
     */
    private static DownloadTask task(int mangaId, int status) {
        DownloadTask task = new DownloadTask();
        task.mangaId = mangaId;
        task.status = status;
        task.persisted = true;
        return task;
    }
}

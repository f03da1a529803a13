/*
 * Wraps one writable SQLite database in a process-wide object that reads and writes manga,
 * chapters, category maps, download tasks, requests, favorites, recent reads, updates and
 * scheduled tasks. The constructor opens the ORMLite helper and database once, and every method
 * then shares them. Some methods query through ORMLite DAOs and return lists. Others build raw SQL
 * or SQLiteQueryBuilder queries and return Cursors, which this class does not close. Batch methods
 * split long id lists into chunks before inlining them into IN clauses. Download queries share
 * filters on status ranges and on the deleted, control and persisted columns.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCategoryMap;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrmliteMangaCache extends BaseDataAccess implements CacheRepository {

    /**
     * Set once by getInstance. It is volatile so a thread outside the lock never sees a partly
     * built object during double-checked locking.
     */
    private static volatile OrmliteMangaCache instance = null;
    /**
     * Monitor that getInstance uses so only one thread can construct the instance.
     */
    private static Object lock = new Object();

    /**
     * Keeps the application context rather than the caller's. It obtains the ORMLite helper and
     * opens the writable database that every query method here uses.
     */
    protected OrmliteMangaCache(Context context) {
        this.context = context.getApplicationContext();
        helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        database = helper.getWritableDatabase();
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the check
     * inside the lock stops two racing threads from both constructing. Only the first caller's
     * context is used; later contexts are ignored.
     */
    public static OrmliteMangaCache getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new OrmliteMangaCache(context);
                }
            }

        }
        return instance;
    }

    /**
     * Returns null until getInstance has run at least once.
     */
    public static BaseDataAccess getCache() {
        return instance;
    }

    @Override
    public Cursor queryMangaBySource(int sourceId) {
        // The int id is turned into a string because query selection arguments are strings.
        Cursor cursor = database.query("Manga", null, "source_id = ?", new String[] { sourceId + "" }, null, null, null);
        return cursor;
    }

    @Override
    public int deleteMangaCategories(List<MangaCategoryMap> categoryMaps) {
        int numDelete = 0;
        if (categoryMaps != null) {
            int nRecords = 0;
            int size = categoryMaps.size();
            int range = 500;
            for (int i = 0; i < size; i += range) {
                nRecords = Math.min(size, i + range);
                StringBuilder idsBuilder = new StringBuilder();
                // Appends every id of the chunk but the last with a trailing comma, so the last
                // one, added after the loop, closes the list without one. Ids 4, 9, 15 give
                // "4,9,15".
                for (int j = i; j < nRecords - 1; j++) {
                    idsBuilder.append(categoryMaps.get(j).getMangaId() + ",");
                }
                idsBuilder.append(categoryMaps.get(nRecords - 1).getMangaId());
                // numeric ids are listed inline so that IN matches each of them
                numDelete += database.delete("MangaCategoryMap", "manga_id IN (" + idsBuilder.toString() + ")", null);
            }
        }
        return numDelete;
    }

    @Override
    public List<MangaChapter> queryChapters(int mangaId, boolean accending) {
        List<MangaChapter> chapters = null;
        try {
            chapters = helper.getDao(MangaChapter.class).queryBuilder().orderBy("chapter_order", accending).where().eq("manga_id", mangaId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return chapters;
    }

    @Override
    public int updateTaskStatus(int status, long... ids) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        StringBuilder idsBuilder = new StringBuilder();
        for (int i = 0; i < ids.length - 1; i++) {
            idsBuilder.append(ids[i] + ",");
        }
        idsBuilder.append(ids[ids.length - 1]);

        // numeric ids are listed inline so that IN matches each of them
        return database.update("DownloadTask", values, "id IN (" + idsBuilder.toString() + ")", null);
    }

    /**
     * Issues one UPDATE statement per chunk of 100 ids. For 250 ids that means three statements
     * covering 100, 100 and 50 rows. The SET part binds every key of values through a placeholder,
     * so the bind arguments follow the key order of the same iteration. The ids are written
     * inline.
     */
    @Override
    public void updateTasks(ContentValues values, Long... ids) {
        String sqlTemplate;
        for (int start = 0; start < ids.length; start += 100) {
            StringBuilder valueBuilder = new StringBuilder();
            List<Object> bindArgs = new ArrayList<Object>();
            for (String key : values.keySet()) {
                valueBuilder.append(key);
                valueBuilder.append(" = ?");
                valueBuilder.append(",");
                bindArgs.add(values.get(key));
            }
            // Removes the comma left after the last "key = ?" pair.
            if (valueBuilder.length() > 0) {
                valueBuilder.deleteCharAt(valueBuilder.length() - 1);
            }
            sqlTemplate = "UPDATE DownloadTask SET " + valueBuilder.toString() + " WHERE id IN (";
            int end = Math.min(start + 100, ids.length); // push range to the bound
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(sqlTemplate);
            for (int i = start; i < end - 1; i++) {
                queryBuilder.append(ids[i] + ",");
            }
            // The last id of the chunk closes the IN list.
            queryBuilder.append(ids[end - 1]).append(")");
            // execSQL returns nothing, so the number of changed rows is not reported to the
            // caller.
            database.execSQL(queryBuilder.toString(), bindArgs.toArray());
        }
    }

    @Override
    public int updateRequest(long id, ContentValues values) {
        // Updates only the Request row whose id matches, and returns the count of changed rows, 0
        // or 1 for a unique id.
        return database.update("Request", values, "id = ?", new String[] { id + "" });
    }

    @Override
    public List<DownloadTask> findByChapterId(int chapterId) {
        List<DownloadTask> tasks = null;
        try {
            tasks = helper.getDao(DownloadTask.class).queryBuilder().where().eq("chapter_id", chapterId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tasks;
    }

    @Override
    public List<DownloadTask> findByChapterIds(List<Integer> chapterIds) {
        List<DownloadTask> tasks = null;
        try {
            tasks = helper.getDao(DownloadTask.class).queryBuilder().where().in("chapter_id", chapterIds).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tasks;
    }

    @Override
    public List<String> getRequestUrls(long taskId) {
        List<String> requestUrls = new ArrayList<String>();
        DownloadTask task = queryById(Long.valueOf(taskId), DownloadTask.class);
        if (task != null) {
            Iterator<DownloadFile> it = queryByField(task, DownloadFile.class, "task_id").iterator();
            DownloadFile request = null;
            while (it.hasNext()) {
                request = it.next();
                requestUrls.add(request.url);
            }
            return requestUrls;
        }
        return requestUrls;
    }

    @Override
    public String getCategoryNames(int mangaId) {
        String cateNames = "None";
        Cursor cursor = database
                .query("Manga", new String[] { "categories" }, "_id = ?", new String[] { mangaId + "" }, null,
                        null, null);
        // The count check below covers the case where no Manga row exists and moveToFirst finds
        // nothing, the NULL check a manga stored without categories.
        cursor.moveToFirst();
        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0 && !cursor.isNull(0)) {
            // Categories are stored dot-delimited. For example ".3..12." becomes ".3,12." after
            // the first replace and "3,12" after dots are removed, which then serves as an inline
            // IN list.
            String category_ids = cursor.getString(0).replace("..", ",").replace(".", "");
            cursor.close();
            // A value of ".." turns into "," and names no id. Returning early avoids an empty IN
            // list, and the first cursor is already closed.
            if (category_ids.equals(",")) {
                return "None";
            }
            // GROUP_CONCAT folds all matching names into a single row and column. DISTINCT drops
            // names shared by several category ids.
            cursor = database
                    .query("SourceCategoryMap", new String[] { "GROUP_CONCAT(DISTINCT(categoryName))" },
                            "categoryId IN (" + category_ids + ")", null, null, null,
                            "categoryName ASC");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String names = cursor.getString(0);
                if (names != null) {
                    // "Action,Drama" becomes "Action, Drama". A NULL concat, when no category
                    // matches, keeps "None".
                    cateNames = names.replace(",", ", ");
                }
            }
        }
        cursor.close();
        return cateNames;
    }

    /**
     * Query undownloaded chapters
     *
     * @param mangaId
     *            The manga id that need to query
     */
    @Override
    public Cursor queryUndownloadedChapters(int mangaId) {
        // A chapter is excluded once it has a task that is not deleted, has control other than 2
        // and has a status below 400. Chapters with no task, or only such tasks, remain. The
        // highest chapter_order comes first.
        String sql = "SELECT * FROM MangaChapter WHERE manga_id = ? AND _id NOT IN "
                + "(SELECT _id FROM MangaChapter, DownloadTask " + "WHERE _id = chapter_id " + "AND deleted = 0 "
                + "AND control != 2 " + "AND status< 400" + ") " + "ORDER BY chapter_order DESC";
        Cursor cursor = database.rawQuery(sql, new String[] { mangaId + "" });
        return cursor;
    }

    @Override
    public Cursor queryDownloadedManga(String filter) {
        Cursor cursor = null;
        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            String table = "DownloadTask";
            table += " LEFT JOIN MangaDownloadInfo";
            table += " ON DownloadTask.manga_id";
            table += " = MangaDownloadInfo.manga_id";
            table += " LEFT JOIN MangaSource";
            table += " ON DownloadTask.source_id";
            table += " = MangaSource.id";
            qb.setTables(table);

            String group = "DownloadTask.manga_id";
            String sort = "DownloadTask.source_id ASC, ";
            sort += "MangaDownloadInfo.manga_name ASC";
            // The manga id is aliased to _id, so the cursor exposes an _id column.
            String[] COLUMNS = { "MangaDownloadInfo.manga_id AS _id ",
                    "COUNT(DownloadTask.manga_id) AS num_downloaded",
                    "DownloadTask.source_id",
                    "MangaSource.sourceName",
                    "MangaDownloadInfo.manga_name",
                    "MangaDownloadInfo.thumbnailUrl",
                    "MangaDownloadInfo.total_chapters" };

            String where = "DownloadTask.status IN (?, ?) AND ";
            where += "DownloadTask.persisted = ? AND ";
            where += "deleted = ? AND ";
            where += "control != ? ";

            // The five arguments line up with the five placeholders in order: status 201 or 200,
            // persisted 1, deleted 0, control not 2.
            List<Object> args = new ArrayList<Object>();
            args.add("201");
            args.add("200");
            args.add("1");
            args.add("0");
            args.add("2");

            // Use for filter
            if (!TextUtils.isEmpty(filter)) {
                where += " AND MangaDownloadInfo.manga_name LIKE ?";
                args.add("%" + filter + "%");
            }

            String[] selectionArgs = new String[args.size()];
            args.toArray(selectionArgs);

            cursor = qb.query(database, COLUMNS, where, selectionArgs, group, null, sort);
        } catch (Exception e) {
            // Any exception, not only a SQL one, switches to the Manga-based query. An exception
            // there reaches the caller.
            cursor = queryDownloadedMangaFallback(filter);
        }

        return cursor;
    }

    /**
     * Same grouping, filters and arguments as queryDownloadedManga, but name, thumbnail and total
     * chapters are read from Manga.
     */
    private Cursor queryDownloadedMangaFallback(String filter) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = "DownloadTask";
        table += " LEFT JOIN Manga";
        table += " ON DownloadTask.manga_id";
        table += " = Manga._id";
        table += " LEFT JOIN MangaSource";
        table += " ON DownloadTask.source_id";
        table += " = MangaSource.id";
        qb.setTables(table);

        String group = "manga_id";
        String sort = "DownloadTask.source_id ASC, ";
        sort += "Manga.name ASC";
        String[] COLUMNS = { "Manga._id", "COUNT(manga_id) AS num_downloaded",
                "DownloadTask.source_id",
                "MangaSource.sourceName",
                "Manga.name",
                "Manga.thumbnailUrl",
                "Manga.totalChapters" };

        String where = "DownloadTask.status IN (?, ?) AND ";
        where += "DownloadTask.persisted = ? AND ";
        where += "deleted = ? AND ";
        where += "control != ? ";

        List<Object> args = new ArrayList<Object>();
        args.add("201");
        args.add("200");
        args.add("1");
        args.add("0");
        args.add("2");
        if (!TextUtils.isEmpty(filter)) {
            where += " AND Manga.name LIKE ?";
            args.add("%" + filter + "%");
        }

        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);

        return qb.query(database, COLUMNS, where, selectionArgs, group, null, sort);
    }

    @Override
    public Cursor queryQueueSummary() {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = "DownloadTask";
        table += " LEFT JOIN Manga";
        table += " ON DownloadTask.manga_id";
        table += " = Manga._id";
        qb.setTables(table);

        String group = "DownloadTask.manga_id";
        // total_queuing 0 sorts first, so a manga with any task at status 192 is listed before
        // those only queuing.
        String sort = "total_queuing ASC, num_downloading DESC, num_queuing DESC";
        String[] COLUMNS = {
                "Manga._id",
                "Manga.name",
                "Manga.thumbnailUrl",
                "SUM(DownloadTask.status = " + 192 + ") AS num_downloading",
                "SUM(DownloadTask.status != " + 192 + ") AS num_queuing",
                "CASE WHEN SUM(DownloadTask.status = " + 192 + ") = 0 THEN 1 ELSE 0 END AS total_queuing" };

        String where = "DownloadTask.status >= ?" + " AND ";
        where += "DownloadTask.status < ? AND ";
        where += "control != ? AND ";
        where += "deleted = ? AND ";
        where += "persisted = ?";

        String minDownloadStatus = "1";
        String maxDownloadStatus = "200";

        // The arguments fill the placeholders in order: status at least 1 and below 200, control
        // not 2, deleted 0, persisted 1.
        String[] selectionArgs = new String[] { minDownloadStatus, maxDownloadStatus, "2", "0", "1" };

        Cursor cursor = qb.query(database, COLUMNS, where, selectionArgs, group, null, sort);
        return cursor;
    }

    @Override
    public Cursor queryRecentManga(String filter) {
        Cursor cursor = null;
        if (filter != null && filter != "") {
            String[] retainArgs = { "%" + filter + "%", "%" + filter + "%" };
            cursor = database.query("RecentManga", null, "manga_name LIKE ? OR chap_name LIKE ?", retainArgs, null, null, "read_time DESC");
        } else {
            cursor = database.query("RecentManga", null, null, null, null, null, "read_time DESC");
        }

        return cursor;
    }


    @Override
    public Cursor queryLibrary(int sourceId, String lang, int filterStatus, List<String> categoryIds, int sortBy,
                               String filter) {

        String[] COLUMNS = { "_id", "name", "author", "rank", "status" };
        List<Object> args = new ArrayList<Object>();

        String where = "source_id = ? ";
        args.add(sourceId + "");
        switch (filterStatus) {
            case 1:
                where += "AND status = ? ";
                args.add("1");
                break;
            case 2:
                where += "AND status = ? ";
                args.add("0");
                break;
            default:
        }

        String order;
        switch (sortBy) {
            case 1:
                order = "name";
                break;
            case 2:
                order = "lastUpdate";
                break;
            default:
            case 0:
                order = "rank";
                break;
        }


        // Each selected category adds a LIKE joined with AND, so a manga must carry every id. The
        // pattern "%.12.%" matches ".3..12." but not ".112.", because the dots delimit the id.
        if (categoryIds != null && categoryIds.size() > 0) {
            StringBuilder groupCatIds = new StringBuilder();
            int i = 0;
            for (String catId : categoryIds) {
                groupCatIds.append("categories").append(" LIKE ?");
                args.add("%." + catId + ".%");
                if (i++ < categoryIds.size() - 1) {
                    groupCatIds.append(" AND ");
                }
            }
            where += "AND (" + groupCatIds.toString() + ")";
        }

        // Use for filter
        if (!TextUtils.isEmpty(filter)) {
            where += "AND (name LIKE ? OR author LIKE ?) ";
            args.add("%" + filter + "%");
            args.add("%" + filter + "%");
        }


        // The selection arguments are collected in the same order as the placeholders were
        // appended to where.
        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);

        logger.debug("OrmliteMRCacheServiceImpl", where);

        // Only the five listed columns are returned.
        Cursor cursor = database.query("Manga", COLUMNS, where, selectionArgs, null, null, order);
        return cursor;
    }

    @Override
    public Cursor queryTasksByManga(int mangaId) {
        return database.query("DownloadTask", null, "manga_id = ?", new String[] { mangaId + "" }, null, null, null);
    }

    @Override
    public Cursor queryMangaUpdates(int sourceId, String lang, int filterStatus, int sortBy, String filter) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String table = "Manga";
        table += " INNER JOIN MangaUpdate";
        table += " ON MangaUpdate._id";
        table += " = Manga._id";
        qb.setTables(table);

        String sort;

        String where = "MangaUpdate.source_id = ? ";
        List<Object> args = new ArrayList<Object>();
        args.add(sourceId + "");
        switch (filterStatus) {
            case 1:
                where += " AND Manga.status = ? ";
                args.add("1");
                break;
            case 2:
                where += " AND Manga.status = ? ";
                args.add("0");
            // After case 2 control falls into default, which only breaks, so the arguments stay as
            // added.
            default:
                break;
        }

        // Use for filter
        if (filter != null && filter.length() > 0) {
            where += " AND (Manga.name LIKE ? OR Manga.author LIKE ?) ";
            args.add("%" + filter + "%");
            args.add("%" + filter + "%");
        }

        switch (sortBy) {
            case 1:
                sort = "Manga.name ASC";
                break;
            case 2:
                sort = "MangaUpdate.time ASC";
                break;
            default:
                sort = "Manga.rank ASC";
                break;
        }

        String[] selectionArgs = new String[args.size()];
        args.toArray(selectionArgs);

        // A null column list returns every column of both joined tables.
        return qb.query(database, null, where, selectionArgs, null, null, sort);
    }

    @Override
    public int deleteUpdatesBySource(int sourceId) {
        // Returns the number of MangaUpdate rows removed for the source.
        return database.delete("MangaUpdate", "source_id = ?", new String[] { sourceId + "" });
    }

    @Override
    public Cursor queryDownloadedChapters(int mangaId, boolean downloaded, boolean accending) {
        String sort = accending ? " ASC" : " DESC";
        Cursor cursor;
        if (downloaded) {
            String sql = "SELECT * FROM MangaChapter " + "WHERE manga_id = ? " + "AND _id " + "IN " + "(" + "SELECT _id FROM MangaChapter, DownloadTask "
                    + "WHERE _id = chapter_id " + "AND status>= 200 " + "AND status < 400 " + "AND deleted = 0 " + "AND control != 2 " + "AND persisted = 1" + ") " + " " + "ORDER BY chapter_order" + sort;

            cursor = database.rawQuery(sql, new String[] { mangaId + "" });
        } else {
            cursor = database.query("MangaChapter", null, "manga_id = ?", new String[] { mangaId + "" }, null, null,
                    "chapter_order" + sort);
        }
        return cursor;
    }

    @Override
    public int deleteChaptersByManga(int mangaId) {
        int numDelete = database.delete("MangaChapter", "manga_id = ?", new String[] { mangaId + "" });
        return numDelete;
    }

    @Override
    public Cursor queryReadyTasks() {
        String sql = "SELECT * FROM DownloadTask WHERE status = 1 AND control != 2 AND deleted != 1 ORDER BY priority DESC, id ASC";

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    @Override
    public Cursor queryReadyTasksByManga(int mangaId) {
        String sql = "SELECT * FROM DownloadTask WHERE manga_id = " + mangaId
                + " AND status = 1 AND control != 2 AND deleted != 1 ORDER BY priority DESC, id ASC";

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    @Override
    public Cursor queryPendingTasks() {
        String sql = "SELECT * FROM DownloadTask WHERE status != 1 AND status < 200 AND control != 2 AND deleted != 1"
                + " ORDER BY priority DESC, num_requests_success DESC, id ASC";

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    @Override
    public Cursor queryPendingTasksByManga(int mangaId) {
        // Same filter and order as queryPendingTasks, restricted to a single manga.
        String sql = "SELECT * FROM DownloadTask WHERE manga_id = " + mangaId
                + " AND status != 1 AND status < 200 AND control != 2 AND deleted != 1"
                + " ORDER BY priority DESC, num_requests_success DESC, id ASC";

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    @Override
    public int countActiveTasks() {
        String sql = "SELECT COUNT(id) FROM DownloadTask";
        sql += " WHERE status < 200";
        sql += " AND deleted = 0";
        sql += " AND control != 2";
        sql += " AND persisted = 1";

        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Override
    public Cursor queryFinishedTasks() {
        // Finished tasks have a status in [200,300) or [400,600). They must also have at least one
        // row in Request or RequestHeader, so tasks with neither are left out.
        String sql = "SELECT * FROM DownloadTask WHERE deleted = 0 AND control != 2 AND "
                + "((status >= 200 AND status < 300) " + "OR (status >= 400 AND status < 600)) AND "
                + "((id IN (SELECT DISTINCT task_id AS id FROM Request)) OR (id IN (SELECT DISTINCT task_id AS id FROM RequestHeader)))";

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    @Override
    public Cursor queryDeletedTasks() {
        // Returns tasks flagged deleted or at control 2. Rows with deleted 1 sort before the
        // others.
        String sql = "SELECT * FROM DownloadTask WHERE deleted = 1 OR control = 2 ORDER BY deleted DESC ";

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    /**
     * True when at least one ScheduledTask row carries the tag. The cursor is closed here, and a
     * null or already closed cursor counts as false.
     */
    boolean hasScheduledTask(String tag) {
        boolean hasScheduledTask = false;
        Cursor cursor = database.query("ScheduledTask", null, "task_tag = ?", new String[] { tag }, null, null, null);
        if (cursor != null && !cursor.isClosed()) {
            hasScheduledTask = cursor.getCount() > 0;
            cursor.close();
        }
        return hasScheduledTask;
    }

    @Override
    public boolean isSyncMangasScheduled() {
        // Each of the following checks passes a fixed tag to hasScheduledTask.
        return hasScheduledTask("SyncMangasTask");
    }

    @Override
    public boolean isSyncFavoriteScheduled() {
        return hasScheduledTask("SyncFavoriteTask");
    }

    @Override
    public boolean isPremiumPriceScheduled() {
        return hasScheduledTask("GetPremiumPriceTask");
    }

    @Override
    public boolean isCleanupScheduled() {
        return hasScheduledTask("CleanupTask");
    }

    @Override
    public boolean isCheckParseAccountScheduled() {
        return hasScheduledTask("CheckParseAccountTask");
    }

    @Override
    public Cursor queryScheduledTasks() {
        // Returns every row of ScheduledTask in storage order.
        return database.query("ScheduledTask", null, null, null, null, null, null);
    }

    @Override
    public Cursor queryFavoritesSync() {
        // 0.5*(a+b+|a-b|) equals the larger of a and b. With lastUpdate 100 and last_sync 40,
        // 0.5*(140+60) gives 100. Each favorite therefore reports the later of the two times as
        // last_sync.
        String sql = "SELECT Favorites.manga_id, Favorites.source_id, Favorites.num_new_chapters, 0.5 * (Manga.lastUpdate + " + "Favorites.last_sync + ABS(Manga.lastUpdate - Favorites.last_sync)) AS last_sync FROM Favorites INNER JOIN Manga ON Favorites.manga_id = Manga._id";
        return database.rawQuery(sql, null);
    }

    @Override
    public Cursor queryFavorites(String filter) {
        Cursor cursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Name, author and thumbnail come from Favorites itself. The left joins keep favorites
        // that have no Manga or MangaSource row, and sourceName is NULL for those.
        String[] COLUMNS = { "Favorites.manga_id AS _id", "Favorites.manga_name", "Favorites.author",
                "Favorites.num_new_chapters", "Favorites.thumbnailUrl", "Favorites.source_id", "MangaSource.sourceName" };

        qb.setTables("Favorites LEFT JOIN Manga ON Favorites.manga_id = Manga._id"
                + " LEFT JOIN MangaSource ON Favorites.source_id = MangaSource.id");

        if (filter != null && filter != "") {
            String[] retainArgs = { "%" + filter + "%", "%" + filter + "%" };
            cursor = qb.query(database, COLUMNS,
                    "Favorites.manga_name LIKE ?" + " OR " + "Favorites.author LIKE ?", retainArgs, null, null,
                    "Favorites.source_id ASC, Favorites.manga_name ASC");
        } else {
            cursor = qb.query(database, COLUMNS, null, null, null, null,
                    "Favorites.source_id ASC, Favorites.manga_name ASC");
        }
        return cursor;
    }

    @Override
    public Cursor queryGroupProgress(int mangaId) {
        String sql_incomplete_1 = "SELECT " + "DownloadTask.id" + " AS _id, " + "MangaChapter.title"
                + " AS chapter_name, " + "SUM(" + "Request.status" + "=" + 200 + ") AS "
                + "success_requests" + ", " + "COUNT(" + "Request.id" + ") AS " + "total_requests" + ", "
                + "CASE WHEN " + "DownloadTask.status" + "=" + 192 + " THEN 0 ELSE 1 END AS "
                + "group_progress" + " " + "FROM " + "DownloadTask" + ", " + "Request" + ", " + "MangaChapter" + " "
                + "WHERE " + "Request.task_id" + " = " + "DownloadTask.id" + " AND " + "MangaChapter._id" + " = "
                + "DownloadTask.chapter_id" + " AND " + "DownloadTask.manga_id" + " = " + mangaId + " AND "
                + "DownloadTask.status" + " < " + 200 + " AND " + "DownloadTask.control"
                + " != " + 2 + " AND " + "DownloadTask.deleted" + " = 0" + " AND "
                + "DownloadTask.persisted" + " = 1" + " GROUP BY " + "DownloadTask.id";

        String sql_incomplete_2 = "SELECT " + "DownloadTask.id" + " AS _id, " + "MangaChapter.title"
                + " AS chapter_name, 0 AS " + "success_requests" + ", 0 AS " + "total_requests" + ", 1 AS "
                + "group_progress" + " " + "FROM " + "DownloadTask" + ", " + "MangaChapter" + " " + "WHERE "
                + "MangaChapter._id" + " = " + "DownloadTask.chapter_id" + " AND " + "DownloadTask.manga_id" + " = "
                + mangaId + " AND " + "DownloadTask.status" + " < " + 200 + " AND "
                + "DownloadTask.control" + " != " + 2 + " AND " + "DownloadTask.deleted"
                + " = 0" + " AND " + "DownloadTask.persisted" + " = 1" + " AND " + "DownloadTask.id" + " NOT IN (" + "SELECT "
                + "Request.task_id" + " FROM " + "Request" + ") ";

        // The two selects never share a task, because the second excludes ids present in Request.
        // UNION therefore only merges them, and sorting by group_progress puts status 192 tasks
        // first.
        String sql = sql_incomplete_1 + " UNION " + sql_incomplete_2 + " ORDER BY " + "group_progress" + " ASC";

        logger.debug(sql);

        Cursor cursor = database.rawQuery(sql, null);
        return cursor;
    }

    @Override
    public void deleteMangasBySource(int sourceId) {
        // Unlike the other deletes here, the row count is discarded.
        database.delete("Manga", "source_id = ?", new String[] { sourceId + "" });
    }

    @Override
    public List<Long> getUnpersistedTaskIds() {
        List<Long> taskIds = new ArrayList<Long>();
        Cursor cursor = database.query("DownloadTask", new String[] { "id" }, "persisted = ?", new String[] { "0" }, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            taskIds.add(Long.valueOf(cursor.getLong(cursor.getColumnIndex("id"))));
            cursor.moveToNext();
        }
        cursor.close();
        return taskIds;
    }

    @Override
    public void insertMangas(List<Manga> mangas) throws Exception {
        if (mangas != null && mangas.size() > 0) {
            try {
                Dao<Manga, Long> mangaDao = helper.getDao(Manga.class);
                int start = 0;
                int size = mangas.size();
                int range = 2000;

                // With endTransaction in finally, any exception before setTransactionSuccessful
                // rolls back every insert of this call.
                database.beginTransaction();
                try {
                    for (; start < size; start += range) {
                        List<Manga> sublist = mangas.subList(start, Math.min(start + range, size));
                        for (Manga manga : sublist) {
                            mangaDao.create(manga);
                        }
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (SQLException e) {
                // After a SQLException the Manga table is dropped and recreated, so all stored
                // manga are lost, not only this batch. Other exceptions are only logged.
                logger.error("OrmliteMRCacheServiceImpl", e.getMessage());
                recreateMangaTable();
            } catch (Exception e) {
                logger.error("OrmliteMRCacheServiceImpl", e.getMessage());
            }
        }
    }

    @Override
    public int deleteMangas(List<Manga> mangas) throws Exception {
        int numDelete = 0;
        if (mangas != null && mangas.size() > 0) {
            try {
                Dao<Manga, Long> mangaDao = helper.getDao(Manga.class);
                int start = 0;
                int size = mangas.size();
                int range = 500;
                for (; start < size; start += range) {
                    List<Manga> sublist = mangas.subList(start, Math.min(start + range, size));
                    if (sublist == null || sublist.size() == 0) {
                        break;
                    }
                    numDelete += mangaDao.delete(sublist);
                }
            } catch (java.sql.SQLException e) {
                logger.warn(e.getMessage());
                recreateMangaTable();
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
        }
        return numDelete;
    }

    /**
     * The true argument makes the drop ignore errors such as a missing table. The create then
     * builds the table empty from the Manga class. A failure here propagates to the caller.
     */
    private void recreateMangaTable() throws Exception {
        TableUtils.dropTable(helper.getConnectionSource(), Manga.class, true);
        TableUtils.createTable(helper.getConnectionSource(), Manga.class);
    }

    @Override
    public Cursor queryFavoritesByName(String name) throws Exception {
        Cursor cursor;

        if (StringUtils.isNullOrEmpty(name)) {
            cursor = database.query("Favorites", null, null, null, null, null, null);
        } else {
            String[] args = new String[] { "%" + name + "%" };
            cursor = database.query("Favorites", null, "manga_name LIKE ? ", args, null, null, null);
        }
        return cursor;
    }
}

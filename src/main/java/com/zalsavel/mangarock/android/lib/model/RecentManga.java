/*
 * Records the last reading position for one manga, with its chapter, page, read time and display
 * fields, stored as a row keyed by manga id. It moves between three forms: a database cursor row
 * (fromCursor), the ORMLite-mapped object written through the shared cache (save), and a JSON
 * object keyed by the PARSE_ names (toParseJson and fromParseJson). The local form keeps read time
 * in milliseconds while the JSON form uses seconds, and the two JSON methods convert in each
 * direction.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CacheRepository;
import unnamed.Entity;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.OrmliteMangaCache;
import unnamed.ParseConvertible;

@DatabaseTable(tableName = RecentManga.TABLE_NAME)
public class RecentManga implements Entity, ParseConvertible {
    private static final Logger LOG = LoggerFactory.getLogger();
    private static final String TAG = "RecentManga";

    public static final String TABLE_NAME = "RecentManga";
    public static final String COLUMN_MANGA_ID = "_id";
    public static final String COLUMN_MANGA_NAME = "manga_name";
    public static final String COLUMN_THUMBNAIL_URL = "thumbnail";
    public static final String COLUMN_READ_TIME = "read_time";
    public static final String COLUMN_SOURCE_ID = "source_id";
    public static final String COLUMN_CHAP_ID = "chap_id";
    public static final String COLUMN_CHAP_NAME = "chap_name";
    public static final String COLUMN_CURRENT_PAGE = "current_page";

    /**
     * Keys of the JSON form. They differ from the column names; for example, the source id is
     * "msid" here and "source_id" in the table.
     */
    public static final String PARSE_MANGA_ID_FIELD = "mid";
    public static final String PARSE_MANGA_NAME_FIELD = "mname";
    public static final String PARSE_THUMBNAIL_URL_FIELD = "thumbnail";
    public static final String PARSE_SOURCE_ID_FIELD = "msid";
    public static final String PARSE_CHAPTER_ID_FIELD = "cid";
    public static final String PARSE_CHAPTER_NAME_FIELD = "cname";
    public static final String PARSE_PAGE_NUMBER_FIELD = "pageno";
    public static final String PARSE_READ_TIME_FIELD = "time";

    /**
     * The manga id is the primary key, so the table holds at most one row per manga.
     */
    @DatabaseField(columnName = COLUMN_MANGA_ID, id = true)
    private int mangaId;

    @DatabaseField(columnName = COLUMN_MANGA_NAME)
    private String mangaName;

    @DatabaseField(columnName = COLUMN_THUMBNAIL_URL)
    private String thumbnailUrl;

    /**
     * Milliseconds; the JSON methods convert to and from seconds.
     */
    @DatabaseField(columnName = COLUMN_READ_TIME)
    private long readTime;

    @DatabaseField(columnName = COLUMN_SOURCE_ID)
    private int sourceId;

    @DatabaseField(columnName = COLUMN_CHAP_ID)
    private int chapId;

    @DatabaseField(columnName = COLUMN_CHAP_NAME)
    private String chapName;

    @DatabaseField(columnName = COLUMN_CURRENT_PAGE)
    private int currentPage;

    public int getMangaId() {
        return mangaId;
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public String getMangaName() {
        return mangaName;
    }

    public void setMangaName(String mangaName) {
        this.mangaName = mangaName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getChapId() {
        return chapId;
    }

    public void setChapId(int chapId) {
        this.chapId = chapId;
    }

    public String getChapName() {
        return chapName;
    }

    public void setChapName(String chapName) {
        this.chapName = chapName;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Expects the cursor to be positioned on a row that has all eight columns. getColumnIndex
     * returns -1 for a missing column, which is not a valid index for the get calls.
     */
    public static RecentManga fromCursor(Cursor c) {
        RecentManga recent = new RecentManga();
        recent.setChapId(c.getInt(c.getColumnIndex(COLUMN_CHAP_ID)));
        recent.setChapName(c.getString(c.getColumnIndex(COLUMN_CHAP_NAME)));
        recent.setMangaId(c.getInt(c.getColumnIndex(COLUMN_MANGA_ID)));
        recent.setMangaName(c.getString(c.getColumnIndex(COLUMN_MANGA_NAME)));
        recent.setReadTime(c.getLong(c.getColumnIndex(COLUMN_READ_TIME)));
        recent.setSourceId(c.getInt(c.getColumnIndex(COLUMN_SOURCE_ID)));
        recent.setThumbnailUrl(c.getString(c.getColumnIndex(COLUMN_THUMBNAIL_URL)));
        recent.setCurrentPage(c.getInt(c.getColumnIndex(COLUMN_CURRENT_PAGE)));
        return recent;
    }

    /**
     * createOrUpdateEntity inserts the row or overwrites the one with the same manga id. The
     * method returns false only when no cache instance is available; otherwise it returns true
     * once the write call returns.
     */
    public boolean save() {
        CacheRepository cache = (CacheRepository) OrmliteMangaCache.getCache();
        boolean ok;
        if (cache != null) {
            cache.createOrUpdateEntity(this);
            ok = true;
        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public JSONObject toParseJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(PARSE_CHAPTER_ID_FIELD, chapId);
        json.put(PARSE_MANGA_ID_FIELD, mangaId);
        json.put(PARSE_SOURCE_ID_FIELD, sourceId);
        // JSONObject.put with a null value removes the key, so a null manga name, chapter name or
        // thumbnail is absent from the output.
        json.put(PARSE_MANGA_NAME_FIELD, mangaName);
        json.put(PARSE_CHAPTER_NAME_FIELD, chapName);
        json.put(PARSE_PAGE_NUMBER_FIELD, currentPage);
        // Divides down to whole seconds and drops the sub-second part: a read time of 12,345 ms is
        // sent as 12.
        json.put(PARSE_READ_TIME_FIELD, readTime / 1000);
        json.put(PARSE_THUMBNAIL_URL_FIELD, thumbnailUrl);
        return json;
    }

    @Override
    public RecentManga fromParseJson(JSONObject data) throws JSONException {
        setChapId(data.getInt(PARSE_CHAPTER_ID_FIELD));
        setMangaId(data.getInt(PARSE_MANGA_ID_FIELD));
        setSourceId(data.getInt(PARSE_SOURCE_ID_FIELD));
        setMangaName(data.getString(PARSE_MANGA_NAME_FIELD));
        setChapName(data.getString(PARSE_CHAPTER_NAME_FIELD));
        setCurrentPage(data.getInt(PARSE_PAGE_NUMBER_FIELD));
        // Converts seconds back to milliseconds: 12 becomes 12,000, so a round trip through JSON
        // loses the 345 ms from the example above.
        setReadTime(data.getLong(PARSE_READ_TIME_FIELD) * 1000);
        setThumbnailUrl(data.getString(PARSE_THUMBNAIL_URL_FIELD));
        return this;
    }
}

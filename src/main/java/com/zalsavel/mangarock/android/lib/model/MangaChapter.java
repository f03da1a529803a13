/*
 * Holds one chapter row for the "MangaChapter" table, linked to its Manga through the indexed
 * manga_id foreign key. Objects are filled from server JSON (fromJson, usually called from
 * Manga.fromJson, which then sets the manga) or from a Cursor row (fromCursor), and compareTo
 * ranks chapters by their order value, so sorting a list puts chapters in ascending chapter_order.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Entity;
import unnamed.JsonModel;

@DatabaseTable(tableName = MangaChapter.TABLE_NAME)
public class MangaChapter implements Entity, Comparable<MangaChapter>, JsonModel {
    public static final String TABLE_NAME = "MangaChapter";
    
    public static final String MANGA_CHAPTER_TITLE_COLUMN = "title";
    public static final String MANGA_CHAPTER_ORDER_COLUMN = "chapter_order";
    public static final String MANGA_CHAPTER_NUM_PAGES_COLUMN = "num_pages";
    public static final String MANGA_CHAPTER_READ_COLUMN = "read";
    public static final String MANGA_ID_COLUMN = "manga_id";
    public static final String MANGA_CHAPTER_ID_COLUMN = "_id";

    @DatabaseField(columnName = MangaChapter.MANGA_CHAPTER_ID_COLUMN, id = true)
    private int id;

    @DatabaseField(columnName = MangaChapter.MANGA_CHAPTER_TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = MangaChapter.MANGA_CHAPTER_ORDER_COLUMN)
    private int order;

    @DatabaseField(columnName = MangaChapter.MANGA_CHAPTER_NUM_PAGES_COLUMN)
    private int numPages;

    @DatabaseField(columnName = MangaChapter.MANGA_CHAPTER_READ_COLUMN)
    private boolean isRead;

    /**
     * foreignAutoRefresh loads the full Manga when a chapter is read; neither fromJson nor
     * fromCursor sets it, so callers attach it with setManga.
     */
    @DatabaseField(columnName = MangaChapter.MANGA_ID_COLUMN, foreign = true, foreignAutoRefresh = true, index = true)
    private Manga manga;

    public MangaChapter() {
        super();
    }

    /**
     * Builds a chapter that carries only its id; every other field keeps its default.
     */
    public MangaChapter(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int numPages) {
        this.numPages = numPages;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Manga getManga() {
        return manga;
    }

    public void setManga(Manga manga) {
        this.manga = manga;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    @Override
    public MangaChapter fromJson(final JSONObject json) throws JSONException {
        this.setNumPages(json.optInt("total_pages"));
        this.setOrder(json.optInt("order"));
        this.setId(json.getInt("cid"));
        this.setTitle(json.optString("name"));

        return this;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * The cursor must be positioned on a row with all five columns; the manga link is left
     * untouched.
     */
    public MangaChapter fromCursor(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex(MangaChapter.MANGA_CHAPTER_ID_COLUMN));
        this.title = cursor.getString(cursor.getColumnIndex(MangaChapter.MANGA_CHAPTER_TITLE_COLUMN));
        this.order = cursor.getInt(cursor.getColumnIndex(MangaChapter.MANGA_CHAPTER_ORDER_COLUMN));
        this.numPages = cursor.getInt(cursor.getColumnIndex(MangaChapter.MANGA_CHAPTER_NUM_PAGES_COLUMN));
        // Only a stored value of exactly 1 counts as read; 0 and any other number give false.
        this.isRead = cursor.getInt(cursor.getColumnIndex(MangaChapter.MANGA_CHAPTER_READ_COLUMN)) == 1;

        return this;
    }

    /**
     * Compares rather than subtracts, so extreme order values cannot overflow. Example: order 3
     * against 5 gives -1, 5 against 3 gives 1. Chapters with equal order compare as 0 whatever
     * their ids.
     */
    @Override
    public int compareTo(MangaChapter another) {
        if (this.order < another.order) {
            return -1;
        } else if (this.order > another.order) {
            return 1;
        } else {
            return 0;
        }
    }
}

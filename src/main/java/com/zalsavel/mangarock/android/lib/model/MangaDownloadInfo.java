/*
 * Stores one download summary row in the "MangaDownloadInfo" table, keyed by manga_id, with the
 * name, thumbnail URL and chapter count read and written directly through public fields.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

@DatabaseTable(tableName = MangaDownloadInfo.TABLE_NAME)
public class MangaDownloadInfo implements Entity {
    public static final String TABLE_NAME = "MangaDownloadInfo";
    public static final String COLUMN_MANGA_ID = "manga_id";
    public static final String COLUMN_MANGA_NAME = "manga_name";
    public static final String COLUMN_THUMBNAIL_URL = "thumbnailUrl";
    public static final String COLUMN_TOTAL_CHAPTERS = "total_chapters";

    @DatabaseField(columnName = MangaDownloadInfo.COLUMN_MANGA_ID, id = true)
    public int mangaId;
    @DatabaseField(columnName = MangaDownloadInfo.COLUMN_MANGA_NAME)
    public String mangaName;
    @DatabaseField(columnName = MangaDownloadInfo.COLUMN_THUMBNAIL_URL)
    public String thumbnailUrl;
    @DatabaseField(columnName = MangaDownloadInfo.COLUMN_TOTAL_CHAPTERS)
    public int totalChapters;

    /**
     * ORMLite builds rows through a no-argument constructor, so this one is kept beside the full
     * constructor.
     */
    public MangaDownloadInfo() {
        super();
    }

    public MangaDownloadInfo(int mangaId, String mangaName, String thumbnailUrl, int totalChapters) {
        this.mangaId = mangaId;
        this.mangaName = mangaName;
        this.thumbnailUrl = thumbnailUrl;
        this.totalChapters = totalChapters;
    }
}

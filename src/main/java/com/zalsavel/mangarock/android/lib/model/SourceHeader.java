/*
 * Stores one header key and value for a manga source, as a row with a generated id and a source_id
 * column that refers to the MangaSource. No uniqueness is declared, so several rows may share one
 * source and even one key.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

@DatabaseTable(tableName = SourceHeader.TABLE_NAME)
public class SourceHeader implements Entity {

    public static final String TABLE_NAME = "SourceHeader";
    public static final String COLUMN_SOURCE_ID = "source_id";
    public static final String COLUMN_HEADER_KEY = "key";
    public static final String COLUMN_HEADER_VALUE = "value";

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * ORMLite stores only the source's id in this column, so after a read without a refresh, the
     * MangaSource object carries just its id.
     */
    @DatabaseField(columnName = COLUMN_SOURCE_ID, foreign = true)
    private MangaSource source;

    @DatabaseField(columnName = COLUMN_HEADER_KEY)
    private String key;

    @DatabaseField(columnName = COLUMN_HEADER_VALUE)
    private String value;

    /**
     * No-argument constructor that ORMLite uses when building objects from rows.
     */
    public SourceHeader() {
    }

    public SourceHeader(MangaSource source, String key, String value) {
        this.source = source;
        this.key = key;
        this.value = value;
    }

    public MangaSource getSource() {
        return source;
    }

    public void setSource(MangaSource source) {
        this.source = source;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

/*
 * ORMLite row for one category, keyed by its id through id = true. It is a plain bean with getters
 * and setters, and its default constructor lets ORMLite build rows.
 */
package com.zalsavel.mangarock.android.lib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.Entity;

/**
 * One genre of a source's catalogue, as the sources reply lists it.
 */
@DatabaseTable(tableName = MangaCategory.TABLE_NAME)
public class MangaCategory implements Entity {
    public static final String TABLE_NAME = "MangaCategory";

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

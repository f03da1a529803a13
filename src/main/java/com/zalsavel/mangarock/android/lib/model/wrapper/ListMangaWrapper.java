/*
 * Public fields with no logic; mangas is null and timestamp 0 until filled.
 */
package com.zalsavel.mangarock.android.lib.model.wrapper;

import com.zalsavel.mangarock.android.lib.model.Manga;

import java.util.List;

/**
 * A source's whole manga list and the server timestamp it was taken at.
 */
public class ListMangaWrapper {
    public List<Manga> mangas;
    public long timestamp;
}

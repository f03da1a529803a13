/*
 * Public fields only. When a flag is set, manga can be null, and MangaInfoActivity then reads the
 * stored manga instead.
 */
package com.zalsavel.mangarock.android.lib.model.wrapper;

import com.zalsavel.mangarock.android.lib.model.Manga;

import java.util.List;

/**
 * Reply of a manga info request: the manga, or one of the flags for the server's plain-text
 * answers; newChapterIds is filled by the caller.
 */
public class MangaInfoWrapper {
    public Manga manga;
    public List<Integer> newChapterIds;
    public boolean isNotUpdated;
    public boolean isNotAvailable;
    public boolean isInvalid;
}

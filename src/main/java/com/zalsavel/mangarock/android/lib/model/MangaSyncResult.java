/*
 * Plain holder filled through its setters. timestamp is 0 and mangas is null until they are set,
 * so an unfilled result has no list to walk.
 */
package com.zalsavel.mangarock.android.lib.model;

import java.util.List;

/**
 * Reply of a sync by timestamp: the server's new timestamp and the mangas changed since.
 */
public class MangaSyncResult {
    private long timestamp;
    private List<Manga> mangas;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<Manga> getMangas() {
        return mangas;
    }

    public void setMangas(List<Manga> mangas) {
        this.mangas = mangas;
    }
}

/*
 * Groups the search hits found in one source: the source name and id, a count given by the caller,
 * and a list of MangaResult entries. Each entry keeps a reference to its host so it can report the
 * source id, and createCopy rebuilds the group with copied entries.
 */
package com.zalsavel.mangarock.android.lib.model;

import java.util.ArrayList;
import java.util.List;

public class MangaCrossSearchResult {
    private String mSourceName;
    private int mSourceID;
    private int mMangaCount;

    /**
     * Positions 0 to 4 for a hit's id, status, rank, title and author.
     */
    public static final int ID_INDEX = 0;
    public static final int STATUS_INDEX = 1;
    public static final int RANK_INDEX = 2;
    public static final int TITLE_INDEX = 3;
    public static final int AUTHOR_INDEX = 4;

    private List<MangaResult> mMangas;

    /**
     * The manga count is stored exactly as given and is not tied to how many entries are later
     * added.
     */
    public MangaCrossSearchResult(String sourceName, int sourceID, int mangaCount) {
        mSourceName = sourceName;
        mSourceID = sourceID;
        mMangaCount = mangaCount;

        mMangas = new ArrayList<MangaResult>();
    }

    /**
     * Builds a new host and list, but each copied entry keeps the host reference of its original,
     * so copies still report the source id of this object.
     */
    public MangaCrossSearchResult createCopy() {
        MangaCrossSearchResult result = new MangaCrossSearchResult(mSourceName, mSourceID, mMangaCount);
        for (MangaResult manga : mMangas) {
            result.addManga(manga.createCopy());
        }

        return result;
    }

    public void addManga(MangaResult result) {
        mMangas.add(result);
    }

    /**
     * isCompleted is an int flag; only 1 becomes true.
     */
    public void addManga(int mangaID, int mangaRank, String title, String author, int isCompleted) {
        MangaResult result = new MangaResult(this, mangaID, mangaRank, isCompleted, title, author);
        mMangas.add(result);
    }

    public int getMangaCount() {
        return mMangaCount;
    }

    public String getSourceName() {
        return mSourceName;
    }

    public void setSourceName(String sourceName) {
        this.mSourceName = sourceName;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the added entries.
     */
    public MangaResult getManga(int index) {
        return mMangas.get(index);
    }

    /**
     * Non-static inner class, so creating one needs an enclosing MangaCrossSearchResult instance,
     * separate from the host passed to the constructor.
     */
    public class MangaResult {
        private int mID;
        private int mRank;
        private String mTitle;
        private String mAuthor;
        private boolean mCompleted;
        private MangaCrossSearchResult mHost;

        public MangaResult(MangaCrossSearchResult host, int mangaID, int mangaRank, int isComplete, String title, String author) {
            this(host, mangaID, mangaRank, isComplete == 1, title, author);
        }

        public MangaResult createCopy() {
            return new MangaResult(mHost, mID, mRank, mCompleted, mTitle, mAuthor);
        }

        public MangaResult(MangaCrossSearchResult host, int mangaID, int mangaRank, boolean isCompleted, String title, String author) {
            mHost = host;
            mID = mangaID;
            mRank = mangaRank;
            mCompleted = isCompleted;
            mTitle = title;
            mAuthor = author;
        }

        /**
         * Returns -1 when the entry was built without a host.
         */
        public int getSourceID() {
            return mHost != null ? mHost.getSourceID() : -1;
        }

        public int getID() {
            return mID;
        }

        public int getRank() {
            return mRank;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getAuthor() {
            return mAuthor;
        }

        public boolean isCompleted() {
            return mCompleted;
        }
    }

    public int getSourceID() {
        return mSourceID;
    }
}

/*
 * Carries one chapter's load result from the loader to the reader. The constructor fixes the task
 * data for good. manga, chaptersInfo and initialPool start null and are filled through setters
 * afterwards, so code that reads them must allow for null. getChapterIndex and
 * getCurrentChapterIndex derive positions from the chapter list, so setChaptersInfo has to run
 * before they are called.
 */
package com.zalsavel.mangarock.android.lib.model;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.PoolEntry;

/**
 * What the reader loaded for one chapter: its download task (id, page urls, cached files, folder,
 * pages done) and pool entry, and on the first load the manga, its chapter list and the stored
 * pool.
 */
public class ChapterDownloadInfo {

    /**
     * A chapter of the list, with the download tasks the reader started for it.
     */
    public static class ChapterInfo {
        public final int chapterId;
        public final String chapterName;
        /**
         * Every addTaskId appends, duplicates included. clearTaskIds empties the same list in
         * place, so anyone holding the list sees it empty.
         */
        public final List<Long> taskIds = new ArrayList<Long>();

        public ChapterInfo(int chapterId, String chapterName) {
            this.chapterId = chapterId;
            this.chapterName = chapterName;
        }

        public void addTaskId(long taskId) {
            this.taskIds.add(taskId);
        }

        public void clearTaskIds() {
            this.taskIds.clear();
        }
    }

    /**
     * The task fields are final and set once. The lists are stored as given, so a change the
     * caller makes to them later shows through the getters.
     */
    private final MangaChapter chapter;
    private final long taskId;
    private final List<String> urls;
    private final List<String> files;
    private final String dirName;
    private final boolean downloaded;
    private final int numPageDownloaded;
    private final PoolEntry poolEntry;
    /**
     * manga, chaptersInfo and initialPool stay null until their setters run.
     */
    private Manga manga;
    private List<ChapterInfo> chaptersInfo;
    private Collection<PoolEntry> initialPool;

    public ChapterDownloadInfo(MangaChapter chapter, long taskId, List<String> urls, List<String> files,
            boolean keepTask, String dirName, boolean downloaded, int numPageDownloaded, PoolEntry poolEntry) {
        this.chapter = chapter;
        this.taskId = taskId;
        this.urls = urls;
        this.files = files;
        this.dirName = dirName;
        this.downloaded = downloaded;
        this.numPageDownloaded = numPageDownloaded;
        this.poolEntry = poolEntry;
    }

    public MangaChapter getChapter() {
        return this.chapter;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public List<String> getUrls() {
        return this.urls;
    }

    public List<String> getFiles() {
        return this.files;
    }

    public String getDirName() {
        return this.dirName;
    }

    public boolean isDownloaded() {
        return this.downloaded;
    }

    public int getNumPageDownloaded() {
        return this.numPageDownloaded;
    }

    public PoolEntry getPoolEntry() {
        return this.poolEntry;
    }

    public Manga getManga() {
        return this.manga;
    }

    public void setManga(Manga manga) {
        this.manga = manga;
    }

    public List<ChapterInfo> getChaptersInfo() {
        return this.chaptersInfo;
    }

    public void setChaptersInfo(List<ChapterInfo> chaptersInfo) {
        this.chaptersInfo = chaptersInfo;
    }

    /**
     * Chapter id to its position in the chapter list.
     */
    public SparseIntArray getChapterIndex() {
        // The map is rebuilt on every call by walking the list, so the cost grows with the chapter
        // count. If two entries share a chapter id, the later position wins. Example: ids [7, 9,
        // 12] give 7→0, 9→1, 12→2.
        SparseIntArray index = new SparseIntArray();
        for (int i = 0; i < this.chaptersInfo.size(); i++) {
            index.put(this.chaptersInfo.get(i).chapterId, i);
        }
        return index;
    }

    public int getCurrentChapterIndex() {
        // SparseIntArray.get returns 0 for a missing key, so a chapter absent from the list reads
        // as position 0, the same as the first chapter.
        return getChapterIndex().get(this.chapter.getId());
    }

    public Collection<PoolEntry> getInitialPool() {
        return this.initialPool;
    }

    public void setInitialPool(Collection<PoolEntry> initialPool) {
        this.initialPool = initialPool;
    }
}

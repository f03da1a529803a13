/*
 * Holds one chapter's reader state as values fixed in the constructor and read back through
 * getters. The two page lists are stored as passed, not copied, so a caller that changes its list
 * changes what the reader sees.
 */
package unnamed;

import java.util.List;

/**
 * A chapter as the reader screen shows it: the manga (title) and chapter (subtitle) names, its
 * page files and urls, the page to open, its download task and how many pages it has so far.
 */
public class ChapterViewInfo {
    private final int chapterCount;
    private final String title;
    private final String subtitle;
    private final List<String> photoUrls;
    private final List<String> photoFiles;
    private final int page;
    /**
     * A long, the same type that CacheRepository.updateTaskStatus takes for task ids.
     */
    private final long taskId;
    private final int chapterPosition;
    private final int chapterId;
    private final boolean downloaded;
    private final int progress;

    /**
     * Takes eleven arguments in a fixed order, with several of the same type. Swapping two ints,
     * such as page and chapterPosition, still compiles, so callers must keep this order.
     */
    public ChapterViewInfo(int chapterCount, String title, String subtitle, List<String> photoUrls,
            List<String> photoFiles, int page, long taskId, int chapterPosition, int chapterId, boolean downloaded,
            int progress) {
        this.chapterCount = chapterCount;
        this.title = title;
        this.subtitle = subtitle;
        this.photoUrls = photoUrls;
        this.photoFiles = photoFiles;
        this.page = page;
        this.taskId = taskId;
        this.chapterPosition = chapterPosition;
        this.chapterId = chapterId;
        this.downloaded = downloaded;
        this.progress = progress;
    }

    public int getChapterCount() {
        return this.chapterCount;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public List<String> getPhotoUrls() {
        return this.photoUrls;
    }

    public List<String> getPhotoFiles() {
        return this.photoFiles;
    }

    public int getPage() {
        return this.page;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public int getChapterPosition() {
        return this.chapterPosition;
    }

    public int getChapterId() {
        return this.chapterId;
    }

    /**
     * True when the chapter is already downloaded.
     */
    public boolean isDownloaded() {
        return this.downloaded;
    }

    /**
     * The count of pages downloaded.
     */
    public int getProgress() {
        return this.progress;
    }
}

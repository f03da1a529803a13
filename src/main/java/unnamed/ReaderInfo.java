/*
 * A serializable value holding the manga name, the ids, the page and one source id. Only the
 * chapter and the page can change after construction. The single source id serves two roles, set
 * by the primary flag.
 */
package unnamed;

import java.io.Serializable;

/**
 * What the reader opens: a chapter of a manga at a page. The reader keeps its chapter and page up
 * to date and saves it with its state. The source is the primary one when the flag says the
 * chapter comes from it, else it is only the fallback.
 */
public class ReaderInfo implements Serializable {
    private String mangaName;
    private int chapterId;
    private int mangaId;
    private int sourceId;
    private int page;
    /**
     * Decides whether sourceId is reported as primary; getFallbackSource ignores it.
     */
    private boolean primary;

    public ReaderInfo(String mangaName, int chapterId, int mangaId, int sourceId, int page, boolean primary) {
        this.mangaName = mangaName;
        this.chapterId = chapterId;
        this.mangaId = mangaId;
        this.sourceId = sourceId;
        this.page = page;
        this.primary = primary;
    }

    public String getMangaName() {
        return mangaName;
    }

    public int getChapterId() {
        return chapterId;
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }

    public int getMangaId() {
        return mangaId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Boxed so that null can mean there is no primary source. For example, source 3 with primary
     * false gives null here, and 3 from getFallbackSource.
     */
    public Integer getPrimarySource() {
        return primary ? Integer.valueOf(sourceId) : null;
    }

    public int getFallbackSource() {
        return sourceId;
    }
}

/*
 * Coordinates which manga chapter a reader viewer shows and the download tasks behind those
 * chapters, through one shared instance. An open call resets per-session state and starts a
 * background fetch that loads the chapter, optionally its manga and chapter list, and reuses or
 * enqueues a download task. The fetch result then comes back through handleChapterInfo or
 * onNextChapterInfo. Handling a current chapter updates a sliding window of nearby chapters, sends
 * page files and urls to the weakly held listener, optionally prefetches the next chapter and
 * saves the reading position. Tasks are tracked in a pool keyed by task id; entries are marked for
 * cleanup, and background cleanup tasks then cancel or deprioritize them.
 */
package unnamed;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.zalsavel.mangarock.android.lib.model.ChapterDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.shaolin.App;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderController {

    /**
     * Callbacks for the single registered viewer. onChapterError receives placeholder info built
     * by notifyError from whatever chapter state is already known.
     */
    public interface ReaderListener {
        void onChapterLoaded(ChapterViewInfo chapterInfo);

        void onChapterError(ChapterViewInfo currentChapterInfo, Throwable e);
    }

    private static ReaderController instance;

    /**
     * Lazily creates the one controller under the class lock, so every viewer shares the same
     * chapter list, window and pool.
     */
    public static synchronized ReaderController getInstance() {
        if (instance == null) {
            instance = new ReaderController();
        }
        return instance;
    }

    private ReaderController() {
    }

    /**
     * Held weakly so the controller does not keep a closed viewer alive; each notify method
     * returns early once the referent is gone.
     */
    private WeakReference<ReaderListener> listener;

    /**
     * Checked directly by the chapter handlers, so results that arrive after release are canceled
     * instead of shown.
     */
    private boolean viewerActive = false;

    /**
     * Mirrors the flag into the default shared preferences with a synchronous commit, so the
     * persisted value matches before the method returns.
     */
    public void setViewerActive(boolean active) {
    	viewerActive = active;
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit();
    	editor.putBoolean("viewer-active", active);
    	editor.commit();
    }

    /**
     * Prefers the persisted value; the in-memory field is used only as the default when the key
     * has never been written.
     */
    public boolean isViewerActive() {
    	return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean("viewer-active", viewerActive);
	}

    /**
     * Id and title of every chapter of the manga, in cursor order, filled once per open by
     * initChapterState; null means the list still has to be loaded.
     */
    private List<ChapterDownloadInfo.ChapterInfo> chapters;
    private Manga manga;

    /**
     * Maps chapter id to its position in chapters; SparseIntArray.get returns 0 for an id it does
     * not hold.
     */
    private SparseIntArray chapterIndexes;

    private ChapterDownloadInfo currentChapter;
    private ChapterDownloadInfo nextChapter;

    /**
     * windowStart and windowEnd form a half-open range of chapter positions whose task ids are
     * still tracked; updateSlidingWindow trims it around currentIndex.
     */
    private int windowStart = 0;
    private int windowEnd = 0;

    /**
     * Pool of tracked download tasks keyed by task id, filled from fetch results and emptied only
     * after a cleanup task succeeds.
     */
    private Map<Long, PoolEntry> poolEntries = new HashMap<Long, PoolEntry>();

    private int mangaId;
    private int sourceId;
    private int currentIndex;
    /**
     * Page the next delivered chapter opens at; handleCurrentChapter resets it to 0 after use.
     */
    private int pageIndex;
    private boolean ignoreMissingFiles;

    /**
     * Read once per open, so changing the preference takes effect only on the next openChapter.
     */
    private boolean prefetchEnabled;

    private boolean scrollToEnd = false;

    /**
     * Clears the chapter list, chapter index and loaded chapters so the fetch reloads them, but
     * keeps manga, so openManga's manga is not fetched again. Only this entry point asks the fetch
     * to load stored pool entries.
     */
    public void openChapter(int chapterId, int source, int mangaId, int page, boolean ignoreMissing) {
        chapters = null;
        this.mangaId = mangaId;
        this.sourceId = source;
        pageIndex = page;
        ignoreMissingFiles  = ignoreMissing;
        currentChapter = null;
        nextChapter = null;
        chapterIndexes = null;
        setViewerActive(true);
        prefetchEnabled = AppPreferences.isAutoDownloadNextChapter();

        fetchCurrentChapterInfo(chapterId, source, mangaId, true);
    }

    public void openManga(int chapterId, Manga manga, int source, int page, boolean ignoreMissing) {
        this.manga = manga;
        openChapter(chapterId, source, manga.getId(), page, ignoreMissing);
    }

    /**
     * Saves the current chapter, the given page and a snapshot of the pool in a background task,
     * and does nothing until a manga, the chapter list and a loaded current chapter all exist.
     */
    public void saveReadingPosition(int chapterId, int page) {
        if (manga != null && chapters != null && currentChapter != null && currentChapter.getChapter() != null) {
            new SaveProgressTask(this).start(manga, currentChapter.getChapter(), Integer.valueOf(page), getPoolValues());
        }
    }

    public void release() {
        // A viewer that registered after the one closing still reads, so its chapter is kept.
        if (listener != null && listener.get() != null) {
            return;
        }
    	// With no live viewer left, marks the viewer inactive so late fetch results are canceled,
    	// then stops and cleans up every pool entry before dropping the session state.
    	setViewerActive(false);
        cleanupAll();
        chapters = null;
        currentChapter = null;
        nextChapter = null;
        manga = null;
        listener = null;
        chapterIndexes = null;
    }

    /**
     * Rebuilds the current chapter's download through resumeChapterInfo; the page stored in
     * pageIndex is used when the result reaches handleCurrentChapter.
     */
    public void reloadChapter(int page) {
        if (currentChapter != null && chapters != null && currentChapter.getChapter() != null) {
            logger.info("MangaReader", "Reloading chapter " + currentChapter.getChapter().getTitle());
            new ReloadChapterTask(this, currentChapter.getTaskId(), currentChapter.getChapter().getId(), currentChapter.getDirName(), mangaId, sourceId, page).start(new Void[0]);
            pageIndex = page;
        }
    }

    /**
     * Steps forward only when a next entry exists. For example, with currentIndex 4 and 10
     * chapters, the index becomes 5 and windowEnd becomes at least 6. The chapter being left has
     * its unfinished download paused before the new fetch starts.
     */
    public void loadNextChapter() {
        if (chapters != null && currentIndex < chapters.size() - 1 && chapters.get(currentIndex + 1) != null) {
            currentIndex++;
            scrollToEnd = false;
            windowEnd = Math.max(currentIndex + 1, windowEnd);

            pauseChapterTask(currentChapter);

            fetchCurrentChapterInfo(chapters.get(currentIndex).chapterId, sourceId, mangaId, false);
        }
    }

    /**
     * Steps back, widening windowStart to the new index, and pauses the prefetched next chapter,
     * which is now two positions ahead. scrollToEnd makes the loaded chapter open at its last
     * page.
     */
    public void loadPrevChapter(boolean scrollToEnd) {
        if (currentIndex > 0 && chapters != null && chapters.get(currentIndex - 1) != null) {
            currentIndex--;
            this.scrollToEnd = scrollToEnd;
            windowStart = Math.min(currentIndex, windowStart);

            pauseChapterTask(nextChapter);

            fetchCurrentChapterInfo(chapters.get(currentIndex).chapterId, sourceId, mangaId, false);
        }
    }

    static Logger logger = LoggerFactory.getLogger();

    /**
     * Replaces any earlier listener, since only one viewer is tracked at a time.
     */
    public void addListener(ReaderListener listener) {
        this.listener = new WeakReference<ReaderListener>(listener);
    }

    public void removeListener(ReaderListener listener) {
        // Clears the listener only when it is the one passed, so a viewer closing after a newer
        // one registered leaves the newer one's listener.
        if (this.listener != null && this.listener.get() == listener) {
            this.listener = null;
        }
    }

    /**
     * Only tasks with a positive id are cleaned, and only if the pool holds an entry for that id.
     */
    private void cancelChapterTasks(ChapterDownloadInfo task) {
        if (task != null && task.getTaskId() > 0) {
            logger.debug("MangaReader", "Canceling task " + task.getTaskId() + " of chapter " + task.getChapter().getTitle());
            Collection<Long> ids = new ArrayList<Long>();
            ids.add(task.getTaskId());
            cleanupPool(getPoolEntries(ids));
        }
    }

    /**
     * Downloaded chapters and those without a task are left alone; cancelTask pauses the task
     * rather than removing it.
     */
    private void pauseChapterTask(ChapterDownloadInfo task) {
        if (task != null && task.getTaskId() > 0  && !task.isDownloaded()) {
            logger.debug("MangaReader", "Pause task " + task.getTaskId() + " of chapter " + task.getChapter().getTitle());
            cancelTask(task.getTaskId());
        }
    }

    /**
     * A position counts as near when it is at most 3 chapters from the current one, for example 2
     * through 8 when currentIndex is 5.
     */
    private boolean isInWindow(int index) {
        return index >= currentIndex - 3 && index <= currentIndex + 3;
    }

    /**
     * Walks the old window, keeps the near positions and collects the pool entries of the far
     * ones. For example, with window 0 to 10 and currentIndex 6, positions 0, 1 and 2 are cleaned,
     * the kept range is 3 to 10, and the result is windowStart 3 and windowEnd 10.
     */
    private void updateSlidingWindow() {
        Collection<PoolEntry> ids = new ArrayList<PoolEntry>();
        logger.debug("MangaReader", "Update sliding window, before: start of windown is " + windowStart);
        logger.debug("MangaReader", "Update sliding window, before: end of windown is " + windowEnd);

        // Both start inverted, so the first near position pulls them inward; if no position is
        // near, they stay as they are and the clamps below decide the window.
        int nextWindowStart = windowEnd;
        int nextWindowEnd = windowStart;
        for (int ii = windowStart; ii < windowEnd; ii++) {
            if (isInWindow(ii)) {
                if (nextWindowStart > ii) {
                    nextWindowStart = ii;
                }
                if (nextWindowEnd <= ii) {
                    nextWindowEnd = ii + 1;
                }
            } else {
                logger.debug("MangaReader", "Update sliding window: Current index is " + currentIndex + ", index to cleanup is " + ii);
                ids.addAll(getPoolEntries(chapters.get(ii).taskIds));
                // Clearing the ids keeps a chapter that later re-enters the window from handing
                // the same entries to cleanup twice.
                chapters.get(ii).clearTaskIds();
            }
        }
        logger.debug("MangaReader", "Update sliding window: Cleaning up task#" + ids);

        // Clamped to 0 and chapters.size() so the next walk never indexes outside the chapter
        // list.
        windowStart = Math.min(currentIndex - 3, nextWindowStart);
        windowStart = Math.max(windowStart, 0);
        windowEnd = Math.max(currentIndex + 3,  nextWindowEnd);
        windowEnd = Math.min(windowEnd, chapters.size());
        
        logger.debug("MangaReader", "Update sliding window, after: start of windown is " + windowStart);
        logger.debug("MangaReader", "Update sliding window, after: end of windown is " + windowEnd);

        // Cleanup starts only after the new window is stored.
        cleanupPool(ids);
    }

    /**
     * Fills the manga, chapter list and index from the first result after an open only; the window
     * then starts as just the current chapter, from currentIndex to currentIndex + 1.
     */
    private void initChapterState(ChapterDownloadInfo chapterInfo) {
        if (manga == null) {
            manga = chapterInfo.getManga();
        }
        if (chapters == null) {
            chapters = chapterInfo.getChaptersInfo();
            chapterIndexes = chapterInfo.getChapterIndex();
            currentIndex = chapterInfo.getCurrentChapterIndex();
            windowStart = currentIndex;
            windowEnd = currentIndex + 1;
        } 
    }

    /**
     * Reads urls and files from currentChapter, which handleCurrentChapter has just set to this
     * same chapterInfo.
     */
    private void notifyViewerChapter(ChapterDownloadInfo chapterInfo) {
        List<String> urls = currentChapter.getUrls();
        List<String> files = currentChapter.getFiles();
        try {
            // With no cached files, paths are derived from the page urls and chapter dir. A
            // failure here is reported to the viewer as a chapter error.
            if (CollectionUtils.isNullOrEmpty(files)) {
                    files = DownloadPathBuilder.toFilePaths(urls, chapterInfo.getDirName());
            }
        } catch (BaseException e) {
            e.printStackTrace();
            onError(e);
            return;
        }

        if (scrollToEnd) {
            // With 20 files the viewer opens at page 19, and with none at page 0.
            pageIndex = files.size() > 0 ? files.size() - 1 : 0;
        }

        notifyViewer(this.chapters.size(),
                manga.getName(),
                currentChapter.getChapter().getTitle(),
                files,
                urls,
                pageIndex,
                currentChapter.getTaskId(),
                currentIndex,
                currentChapter.getChapter().getId(),
                chapterInfo.isDownloaded(),
                chapterInfo.getNumPageDownloaded());
    }

    /**
     * Handles a current chapter result in order: check it still matches the current position,
     * cancel it if the viewer closed, record its task, trim the window, notify the viewer,
     * optionally prefetch, then save the position.
     */
    private void handleCurrentChapter(ChapterDownloadInfo chapterInfo) {
        logger.debug("MangaReader", "Handle current chapter");

        initChapterState(chapterInfo);
        // Ignore a result that does not belong to the current chapter
        if (chapters == null || currentIndex != chapterIndexes.get(chapterInfo.getChapter().getId())) {
            logger.info("MangaReader", "No chapters info or wrong chater");
            return;
        }

        if (!viewerActive) {
            logger.info("Cleanup", "Flush task because Viewer has been closed");
            cancelChapterTasks(chapterInfo);
            return;
        }

        currentChapter = chapterInfo;
        // Recording the task id against its chapter lets updateSlidingWindow find and clean it
        // once the reader moves more than 3 chapters away.
        chapters.get(currentIndex).addTaskId(currentChapter.getTaskId());
        updateSlidingWindow();

        notifyViewerChapter(chapterInfo);
        if (prefetchEnabled) {
            prefetchNext();
        }
        saveReadingPosition(currentChapter.getChapter().getId(), pageIndex);

        // Both are one-shot and are reset after the opening page is saved, so the next chapter
        // load starts at page 0 without scrolling to the end.
        scrollToEnd = false;
        pageIndex = 0;
    }

    /**
     * Does nothing on the last chapter.
     */
    private void prefetchNext() {
        if (currentIndex + 1 < chapters.size()) {
            fetchNextChapterInfo(chapters.get(currentIndex + 1).chapterId, sourceId, mangaId);
        }
    }

    /**
     * Accepts only the chapter right after the current one; a result whose id maps to another
     * position is dropped without cleanup.
     */
    private void handleNextChapter(ChapterDownloadInfo chapterInfo) {
        logger.debug("MangaReader", "Handle next chapter");

        // Ignore a result that does not follow the current chapter
        if (chapters == null || currentIndex != chapterIndexes.get(chapterInfo.getChapter().getId()) - 1) {
            return;
        }

        if (!viewerActive) {
            logger.info("Cleanup", "Cancel next task because Viewer has been closed");
            cancelChapterTasks(chapterInfo);
            return;
        }

        // Extends the window to include the prefetched chapter, for example to at least 6 when
        // currentIndex is 4.
        windowEnd = Math.max(currentIndex + 2, windowEnd);

        nextChapter = chapterInfo;
        chapters.get(currentIndex + 1).addTaskId(nextChapter.getTaskId());
    }

    /**
     * Builds the ChapterViewInfo for a live listener. When no files and no urls are known and
     * missing files are not ignored, one placeholder file and url are added, so the viewer
     * receives a non-empty page list.
     */
    private void notifyViewer(int numChapters, String manga, String chapter, List<String> files, List<String> urls, int defaultPage, long taskId, int index, int chapterId, boolean isDownloaded, int numPageDownloaded) {
        logger.debug("MangaReader", "Notify viewer");

        if (listener == null || listener.get() == null) {
        	return;
        }
        
    	logger.debug("MangaReader", "Notify viewer");

    	if (CollectionUtils.isNullOrEmpty(files) && CollectionUtils.isNullOrEmpty(urls) && !ignoreMissingFiles) {
            files.add("/wrong_file");
            urls.add("wrong_url");

        }
    	listener.get().onChapterLoaded(new ChapterViewInfo(numChapters, manga, chapter, urls, files, defaultPage, taskId, index, chapterId, isDownloaded, numPageDownloaded));
    }

    /**
     * Builds fallback chapter info from whatever state is loaded: 0 chapters and empty names
     * before the list exists, task id -1, page 0, and the same placeholder file and url unless
     * missing files are ignored.
     */
    private void notifyError(Throwable e) {
        logger.debug("MangaReader", "Notify error");

        if (listener == null || listener.get() == null) {
        	return;
        }
 
    	int numChapters = this.chapters != null ? this.chapters.size() : 0;
    	String manga = this.manga != null ? this.manga.getName() : "";
    	String chapter = this.chapters != null && this.chapters.get(currentIndex) != null ? this.chapters.get(currentIndex).chapterName : "";
    	List<String> files = new ArrayList<String>();
    	List<String> urls = new ArrayList<String>();
        if (!ignoreMissingFiles) {
            files.add("/wrong_file");
            urls.add("wrong_url");
        }
    	int defaultPage = 0;
    	long taskId = -1;
    	int index = currentIndex;
    	int chapterId = this.chapters != null && this.chapters.get(currentIndex) != null ? this.chapters.get(currentIndex).chapterId : 0;
    	boolean isDownloaded = false;
    	int numPageDownloaded = 0;

    	ChapterViewInfo chapterInfo = new ChapterViewInfo(numChapters, manga, chapter, urls, files, defaultPage, taskId, index, chapterId, isDownloaded, numPageDownloaded);
    	
    	listener.get().onChapterError(chapterInfo, e);
    }

    /**
     * Runs inside a fetch task. A chapter missing from the chapter service triggers a manga cache
     * refresh with an epoch date, then one more lookup. The chapter list is read only when
     * requested, and the cursor is closed in a finally block. Loading pool entries also sets the
     * scheduler's filter to this manga.
     */
    private ChapterDownloadInfo loadChapterInfo(int source, int mangaId, int chapterId, boolean loadChapterList, int downloadType, boolean getManga, boolean loadPoolEntry) throws Exception {
        Manga manga = null;
        List<ChapterDownloadInfo.ChapterInfo> chaptersInfo = null;
        MangaChapter chapter = null;
        
        if (getManga) {
            manga = ServiceAccessors.getCacheManager().getManga(mangaId, source);
        }

        chapter = ServiceAccessors.getChapterService().getChapter(chapterId);
        if (chapter == null) {
            ServiceAccessors.getCacheManager().updateManga(mangaId, source, new Date(0), true);
            chapter = ServiceAccessors.getChapterService().getChapter(chapterId);
        }

        if (loadChapterList) {
            Cursor cursor = ServiceAccessors.getChapterService().getChaptersCursor(mangaId, false, true);
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.moveToFirst();
                    chaptersInfo = new ArrayList<ChapterDownloadInfo.ChapterInfo>();
                    MangaChapter tmpChapter = null;
                    while (!cursor.isAfterLast()) {
                        tmpChapter = new MangaChapter().fromCursor(cursor);
                        chaptersInfo.add(new ChapterDownloadInfo.ChapterInfo(tmpChapter.getId(), tmpChapter.getTitle()));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        
        Collection<PoolEntry> initialPool = null;
        if (loadPoolEntry) {
        	DownloadScheduler.getInstance().setFilter(new CategoryFilter(mangaId));
        	initialPool = ServiceAccessors.getDownloadService().getAllPoolEntries();
        }

        ChapterDownloadInfo chapterInfo = createChapterInfo(chapter, source, mangaId, downloadType);

        chapterInfo.setChaptersInfo(chaptersInfo);
    	chapterInfo.setManga(manga);
    	// An empty stored pool is left unset, so handleChapterInfo skips merging it.
    	if (initialPool != null && initialPool.size() > 0) {
        	chapterInfo.setInitialPool(initialPool);
    	}

        return chapterInfo;
    }

    /**
     * The download type doubles as the priority, 3 for the current chapter and 2 for the next.
     * raisePriority is used when the priority stays the same or rises, setPriority when it falls,
     * and a task with status 193 is resumed.
     */
    private void changeTaskPriority(DownloadTask task, int newPriority) throws Exception {
        logger.debug("DownloadService", "Change priority of task " + task.id);
        logger.debug("DownloadService", "Old priority: " + task.priority);

        if (task.priority <= newPriority) {
            DownloadScheduler.getInstance().raisePriority(task.id, newPriority);
        } else {
            DownloadScheduler.getInstance().setPriority(task.id, newPriority);
        }

        task.priority = newPriority;

        logger.debug("DownloadService", "New priority: " + newPriority);

        // 193: paused
        if (task.status == 193) {
            logger.debug("DownloadService", "Resume paused task " + task.id);

            DownloadScheduler.getInstance().resumeTask(Long.valueOf(task.id));
        }
    }

    /**
     * Type 3 enqueues a current-chapter task and type 2 a next-chapter task; any other type
     * enqueues nothing and returns -1.
     */
    private long startNewTask(MangaChapter chapter, int source, int mangaId, int downloadType, List<String> urls, String dirName) throws Exception {
        long taskId = -1;
        if (downloadType == 3) {
            DownloadTask task = DownloadTask.createCurrentChapterTask(urls, chapter.getTitle(), chapter.getId(), mangaId, source, dirName);
            taskId = DownloadScheduler.getInstance().enqueue(task);
        } else if (downloadType == 2) {
            DownloadTask task = DownloadTask.createNextChapterTask(urls, chapter.getTitle(), chapter.getId(), mangaId, source, dirName);
            taskId = DownloadScheduler.getInstance().enqueue(task);
        }
        logger.debug("MangaReader", "Start new task#" + taskId + " for chapter " + chapter.getTitle());
        
        return taskId;
    }

    /**
     * Reuses the chapter's existing task only when it is not marked for cleanup and yields a
     * non-empty cached file list, with an unfinished task first raised to this priority. Otherwise
     * it fetches page urls, builds a new folder path and enqueues a new task. keepTask still comes
     * from the earlier task's persisted flag, if there was one.
     */
    private ChapterDownloadInfo createChapterInfo(MangaChapter chapter, int source, int mangaId, int downloadType) throws Exception {
        if (chapter == null) {
            return null;
        }

        DownloadTask task = null;
        List<String> urls = new ArrayList<String>();
        List<String> files = null;
        boolean isDownloaded = false;
        
        task = ServiceAccessors.getDownloadService().getTaskByChapter(chapter.getId());
        isDownloaded = task != null && DownloadStatus.isCompleted(task.status);

        long taskId = task != null ? task.id : -1;
        boolean keepTask = task != null ? task.persisted : false;
        String dirName = task != null ? task.folderPath : "";
    	
        if (task != null && !isPoolEntryCleanable(task.id)) {
        	if (!isDownloaded) {
        		changeTaskPriority(task, downloadType);

        		urls = ServiceAccessors.getDownloadService().getRequestUrls(task.id);
        		if (CollectionUtils.isNullOrEmpty(urls)) {
        			task = ServiceAccessors.getDownloadService().getTask(taskId);
        			// With no request urls left, the task is read again, so a download that
        			// finished in the meantime is detected.
        			if (DownloadStatus.isCompleted(task.status)) {
        				//Task is downloaded
                        files = StorageUtils.listCachedFiles(new File(task.folderPath));
        			} else {
        				task = null;
        			}
        		}
        	} else {
        		//Task has been finished - get file list
                files = StorageUtils.listCachedFiles(new File(task.folderPath));
        	}

        	if (CollectionUtils.isNullOrEmpty(files)) {
        		task = null;
        	}
        } else {
        	files = null;
        	task = null;
        }
        
        // urls, dirName, taskId and isDownloaded are all replaced together so they describe the
        // same new task.
        if (task == null) {
            isDownloaded = false;
            urls = ServiceAccessors.getChapterService().getPageUrls(chapter.getId(), source);
            dirName = DownloadPathBuilder.buildPath(source, mangaId, chapter.getTitle(), chapter.getId(), true);
            taskId = startNewTask(chapter, source, mangaId, downloadType, urls, dirName);
        }
        
        // Reuses the stored pool entry for this task id, or creates and saves one, so every
        // returned info carries an entry that handleChapterInfo can add to the pool.
        PoolEntry poolEntry = ServiceAccessors.getDownloadService().getPoolEntry(taskId);
        if (poolEntry == null) {
            poolEntry = new PoolEntry(taskId, keepTask);
            ServiceAccessors.getDownloadService().savePoolEntry(poolEntry);
        }
        
        // The downloaded page count comes from the reused task, and is 0 for a new one.
        ChapterDownloadInfo chapterInfo = new ChapterDownloadInfo(chapter, taskId, urls, files, keepTask, dirName, isDownloaded, task != null ? task.numRequestsSuccess : 0, poolEntry);
        return chapterInfo;
    }
    
    /**
     * Used by reload. The old task is reused only when it exists, is not deleted, does not have
     * priority 2 and has a resumable status. Its stored headers and files are kept, its pages are
     * replaced by freshly fetched urls, and a current-chapter task with the same id, folder and
     * persisted flag is stored and enqueued. Otherwise a new current-chapter task is started.
     * Files come back as null, so notifyViewerChapter derives paths from the urls.
     */
    private ChapterDownloadInfo resumeChapterInfo(long taskId, int source, int mangaId, int chapterId, int downloadType) throws Exception {
        MangaChapter chapter;
    	List<String> urls;
        DownloadTask task = null;
    	boolean doNotRemove = false;
        chapter = ServiceAccessors.getChapterService().getChapter(chapterId);
        if (chapter == null) {
            ServiceAccessors.getCacheManager().updateManga(mangaId, source, new Date(0), true);
            chapter = ServiceAccessors.getChapterService().getChapter(chapterId);
        }
        
        task = ServiceAccessors.getDownloadService().getTask(taskId);
    	task = task == null || task.deleted || task.priority == 2 || !DownloadStatus.isResumable(task.status) ? null : task;

        taskId = task != null ? task.id : -1;
        String dirName = task != null ? task.folderPath : "";
        urls = ServiceAccessors.getChapterService().fetchPageUrls(chapter.getId(), source);

        if (task != null) {
        	task.setHeaders(ServiceAccessors.getDownloadService().getHeadersByTask(task));
        	task.setFiles(ServiceAccessors.getDownloadService().getFilesByTask(task));
            ServiceAccessors.getDownloadService().deleteHeaders(task);
        	ServiceAccessors.getDownloadService().replacePages(task, urls);
        	doNotRemove = task.persisted;

        	DownloadTask newTask = DownloadTask.createCurrentChapterTask(urls, task.chapterName, task.chapterId, task.mangaId, task.sourceId, dirName);
        	newTask.persisted = task.persisted;
        	newTask.id = task.id;
        	newTask.folderPath = task.folderPath;
        	newTask.setFiles(task.getFiles());
        	newTask.setHeaders(task.getHeaders());
            ServiceAccessors.getDownloadService().updateTask(newTask);

        	DownloadScheduler.getInstance().enqueue(newTask);
        } else {
            dirName = DownloadPathBuilder.buildPath(source, mangaId, chapter.getTitle(), chapter.getId(), true);
            taskId = startNewTask(chapter, source, mangaId, 3, urls, dirName);
        }
        
        PoolEntry poolEntry = ServiceAccessors.getDownloadService().getPoolEntry(taskId);
        if (poolEntry == null) {
            poolEntry = new PoolEntry(taskId, doNotRemove);
            ServiceAccessors.getDownloadService().savePoolEntry(poolEntry);
        }
        ChapterDownloadInfo chapterInfo = new ChapterDownloadInfo(chapter, taskId, urls, null, doNotRemove, dirName, false, 0, poolEntry);
        return chapterInfo;
    }


    /**
     * Asks for the chapter list only while chapters is null and for the manga only while manga is
     * null, so later chapter changes skip both queries.
     */
    public void fetchCurrentChapterInfo(int chapterId, int source, int mangaId, boolean loadPoolEntries) {
        new FetchCurrentChapterTask(this, chapterId, mangaId, source, chapters == null, manga == null, loadPoolEntries).start(new Void[0]);
    }

    /**
     * A prefetch never reloads the list or the manga and always uses download type 2.
     */
    public void fetchNextChapterInfo(int chapterId, int source, int mangaId) {
        new FetchNextChapterTask(this, chapterId, mangaId, source, false, false).start(new Void[0]);
    }

    /**
     * Shared fetch task: runs loadChapterInfo on the controller obtained from getFragment(), then
     * routes the result through the onChapterReady hook that subclasses extend.
     */
    static class FetchChapterInfoTask extends ActivityAsyncTask {
        protected int chapterId;
        protected int mangaId;
        protected int sourceId;
        protected boolean loadChapterList;
        protected int downloadType;
        protected boolean fetchManga;
        protected boolean refreshPool;

        public FetchChapterInfoTask(ReaderController reader, int chapterId, int mangaId, int sourceId, boolean loadChapterList, int downloadType, boolean getManga, boolean loadPool) {
            super(reader);
            this.chapterId = chapterId;
            this.mangaId = mangaId;
            this.sourceId = sourceId;
            this.loadChapterList = loadChapterList;
            this.downloadType = downloadType;
            this.fetchManga = getManga;
            this.refreshPool = loadPool;
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            // The cast matches the empty Void array that every fetch is started with.
            return fetchInfo((Void[]) params);
        }

        public ChapterDownloadInfo fetchInfo(Void... params) throws Exception {
            return ((ReaderController)getFragment()).loadChapterInfo(sourceId, mangaId, chapterId, loadChapterList, downloadType, fetchManga, refreshPool);
        }

        @Override
        public void onSuccess(Object result) {
            onChapterReady((ChapterDownloadInfo) result);
        }

        public void onChapterReady(ChapterDownloadInfo result) {
            super.onSuccess(result);
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            logger.debug("MangaReader", "Failed to get chapters' download info");
        }
    }

    /**
     * Uses download type 3 and marks the chapter read only after its info loads without throwing.
     */
    static class FetchCurrentChapterTask extends FetchChapterInfoTask {
        public FetchCurrentChapterTask(ReaderController reader, int chapterId, int mangaId, int sourceId, boolean loadChapterList, boolean getManga, boolean loadPool) {
            super(reader, chapterId, mangaId, sourceId, loadChapterList, 3, getManga, loadPool);
        }

        @Override
        public ChapterDownloadInfo fetchInfo(Void... params) throws Exception {
            ChapterDownloadInfo result = super.fetchInfo(params);
            ServiceAccessors.getChapterService().markChapterRead(chapterId);
            return  result;
        }

        @Override
        public void onChapterReady(ChapterDownloadInfo result) {
            // Passes the result on to the controller's handleChapterInfo.
            super.onChapterReady(result);
            ((ReaderController)getFragment()).handleChapterInfo(result);
        }

        @Override
        public void onError(Throwable error) {
            // Passes the failure on to the controller's onError, so the viewer receives
            // onChapterError.
            super.onError(error);
            ((ReaderController)getFragment()).onError(error);
        }
    }

    /**
     * Uses download type 2 and keeps the base error handling, which only logs, so a failed
     * prefetch never reaches the viewer.
     */
    static class FetchNextChapterTask extends FetchChapterInfoTask {
        public FetchNextChapterTask(ReaderController reader, int chapterId, int mangaId, int sourceId, boolean loadChapterList, boolean loadPool) {
            super(reader, chapterId, mangaId, sourceId, loadChapterList, 2, false, loadPool);
        }

        @Override
        public void onChapterReady(ChapterDownloadInfo result) {
            super.onChapterReady(result);
            ((ReaderController)getFragment()).onNextChapterInfo(result);
        }
    }

    /**
     * Stored entries are merged before this load's entry, so the fresh entry replaces a stored one
     * with the same task id; a null result is ignored.
     */
    public void handleChapterInfo(ChapterDownloadInfo result) {
        if (result != null) {
            if (result.getInitialPool() != null) {
            	addToPool(result.getInitialPool());
            }
            final PoolEntry poolEntry = result.getPoolEntry();
            addPoolEntry(poolEntry);
            handleCurrentChapter(result);
        }
    }

    private void addToPool(Collection<PoolEntry> initialPool) {
        for (PoolEntry poolEntry : initialPool) {
            poolEntries.put(poolEntry.taskId, poolEntry);
        }
	}

	private void addPoolEntry(PoolEntry poolEntry) {
		poolEntries.put(poolEntry.taskId, poolEntry);
	}

	private void removePoolEntry(long taskId) {
        poolEntries.remove(taskId);
    }

    private void removePoolIds(List<Long> ids) {
        for (Long id : ids) {
            removePoolEntry(id);
        }

    }

    /**
     * Called by CleanupTask after a successful cleanup, so entries leave the pool only once their
     * tasks have been handled.
     */
    public void discardPoolIds(List<Long> ids) {
        removePoolIds(ids);
    }

    /**
     * Ids with no pool entry are skipped, so the result can be empty.
     */
    private Collection<PoolEntry> getPoolEntries(Collection<Long> ids) {
        Collection<PoolEntry> poolEntriesToRemove = new ArrayList<PoolEntry>();
        for (long id : ids) {
            PoolEntry entry = poolEntries.get(id);
            if (entry != null) {
                poolEntriesToRemove.add(entry);
            }
        }

        return poolEntriesToRemove;
    }

    private Collection<PoolEntry> getPoolValues() {
        // A copy, since background tasks go through it while the main thread changes the pool.
        return new ArrayList<PoolEntry>(poolEntries.values());
    }

    /**
     * Flags the pool's own entry for each id, not the passed object, and skips entries marked
     * doNotRemove. While flagged, isPoolEntryCleanable keeps createChapterInfo from reusing that
     * task.
     */
    private void markForCleanup(Collection<PoolEntry> taskIds) {
        for (PoolEntry entry : taskIds) {
            PoolEntry cachedEntry = poolEntries.get(entry.taskId);
            if (cachedEntry != null && !cachedEntry.doNotRemove) {
                cachedEntry.markedForCleanup = true;
            }
        }
    }

    private boolean isPoolEntryCleanable(long taskId) {
        PoolEntry entry = poolEntries.get(taskId);
        return entry != null && entry.markedForCleanup;
    }

    /**
     * Clears scrollToEnd so a failed backward step does not make the next successful load open at
     * its last page.
     */
    public void onError(Throwable e) {
        notifyError(e);
        scrollToEnd = false;
    }

    /**
     * Adds the entry before handleNextChapter, so a dropped or canceled result is still tracked in
     * the pool.
     */
    public void onNextChapterInfo(ChapterDownloadInfo chapterInfo) {
        if (chapterInfo != null) {
        	addPoolEntry(chapterInfo.getPoolEntry());
            handleNextChapter(chapterInfo);
        }
    }

    /**
     * Marks the entries at once, on the calling thread, and cancels them in the background.
     */
    public void cleanupPool(Collection<PoolEntry> newTaskIds) {
        if (newTaskIds != null && newTaskIds.size() != 0) {
            markForCleanup(newTaskIds);
            new CleanupTask(this).start(new Object[]{newTaskIds});
        }
    }

    public void cleanupAll() {
        Collection<PoolEntry> poolValues = getPoolValues();
        // poolValues is a copy of the map's values, so entries added later are not cleaned up.
        if (poolValues != null && poolValues.size() != 0) {
            markForCleanup(poolValues);
            // Stops every scheduler task before the per-entry cleanup.
            new StopAndCleanupTask(this).start(new Object[]{poolValues});
        }
    }

    /**
     * Collects each processed task id in the background and hands the list to discardPoolIds on
     * success. After a failure, the entries stay in the pool, still flagged.
     */
    static class CleanupTask extends ActivityAsyncTask {
        private List<Long> cleanedIds = new ArrayList<Long>();

        @Override
        public void onSuccess(Object result) {
            onCleanupFinished((Void) result);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return cleanupTasks(params);
        }

        /**
         * Returns early when no controller is attached. Removable tasks are canceled; kept ones
         * drop to priority 1 and are resumed if the controller paused them and the task still has
         * status 193. The stored pool entries are deleted after the loop.
         */
        public Void cleanupTasks(Object... newTaskIds) throws Exception {
            ReaderController controller = (ReaderController)getFragment();
            if (controller == null) {
                return null;
            }

            Collection<PoolEntry> taskIds = (Collection<PoolEntry>) newTaskIds[0];
            for (PoolEntry entry : taskIds) {
                if (!entry.doNotRemove) {
                    logger.debug("Cleanup", "Canceling task " + entry.taskId);
                    DownloadScheduler.getInstance().cancelTask(Long.valueOf(entry.taskId));
                } else {
                	DownloadScheduler.getInstance().setPriority(entry.taskId, 1);
                	if (entry.paused) {
                        DownloadTask task = ServiceAccessors.getDownloadService().getTask(entry.taskId);
                        // 193: paused
                    	if (task != null && task.status == 193) {
                            DownloadScheduler.getInstance().resumeTask(Long.valueOf(entry.taskId));
                    	}
                	}
                }
                cleanedIds.add(entry.taskId);
            }

            ServiceAccessors.getDownloadService().deletePoolEntries(taskIds);
            return null;
        }

        public CleanupTask(ReaderController controller) {
            super(controller);
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            logger.error("MangaReader", error.getMessage());
            logger.error("MangaReader", "Failed to cleanup");
        }

        public void onCleanupFinished(Void result) {
            super.onSuccess(result);
            ReaderController controller = (ReaderController)getFragment();
            if (controller != null) {
                controller.discardPoolIds(cleanedIds);
            }
        }
    }

    /**
     * Stops every scheduler task first, then runs the same per-entry cleanup.
     */
    static class StopAndCleanupTask extends CleanupTask {
        public StopAndCleanupTask(ReaderController controller) {
            super(controller);
        }

        @Override
        public Void cleanupTasks(Object... newTaskIds) throws Exception {
            logger.info("Cleanup", "Stopping...");
            DownloadScheduler.getInstance().stopAll();

            return super.cleanupTasks(newTaskIds);
        }
    }

    /**
     * Sets the paused flag so a later cleanup of a kept task resumes it. The entry stays in the
     * pool while the background task pauses the download and saves the flag.
     */
    public void cancelTask(long taskId) {
    	PoolEntry entry = poolEntries.get(taskId);
        if (entry != null) {
        	entry.paused = true;
            new PoolEntryRemover(this).start(new PoolEntry[]{entry});
        }
    }



    static class PoolEntryRemover extends ActivityAsyncTask {
        public PoolEntryRemover(ReaderController controller) {
            super(controller);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return removeEntry((PoolEntry[]) params);
        }

        public Void removeEntry(PoolEntry... params) throws Exception {
            PoolEntry entry = params[0];
            DownloadScheduler.getInstance().pauseTask(Long.valueOf(entry.taskId));
            ServiceAccessors.getDownloadService().savePoolEntry(entry);

            return null;
        }
    }


    /**
     * Expects its parameters in this order: manga, chapter, boxed page, and pool entries.
     */
    static class SaveProgressTask extends ActivityAsyncTask {
        public SaveProgressTask(ReaderController controller) {
            super(controller);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return saveProgress(params);
        }

        public Void saveProgress(Object... params) throws Exception {
            Manga manga = (Manga) params[0];
            MangaChapter chapter = (MangaChapter) params[1];
            int page = (Integer) params[2];
            Collection<PoolEntry> entries = (Collection<PoolEntry>) params[3];
            ServiceAccessors.getCacheManager().saveReadingProgress(manga, chapter, page);
            ServiceAccessors.getDownloadService().savePoolEntries(entries);

            return null;
        }
    }

    /**
     * Reloads through resumeChapterInfo with download type 3 and sends the result through
     * handleChapterInfo, like a normal current-chapter load; a failure reaches the viewer through
     * onError.
     */
    static class ReloadChapterTask extends ActivityAsyncTask {
    	protected int chapterId;
    	protected int mangaId;
        protected int sourceId;
    	protected long taskId;

        @Override
        public void onSuccess(Object result) {
            onChapterReady((ChapterDownloadInfo) result);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return reloadChapter((Void[]) params);
        }

        public ReloadChapterTask(ReaderController controller, long oldTaskId, int chapterId, String dirName, int mangaId, int sourceId, int lastpage) {
            super(controller);
            this.chapterId = chapterId;
            this.mangaId = mangaId;
            this.sourceId = sourceId;
            this.taskId = oldTaskId;
        }

		public ChapterDownloadInfo reloadChapter(Void... params) throws Exception {
            return ((ReaderController)getFragment()).resumeChapterInfo(taskId, sourceId, mangaId, chapterId, 3);
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            logger.error("MangaReader", "Failed to reload chapter");
            ((ReaderController)getFragment()).onError(error);
        }

        public void onChapterReady(ChapterDownloadInfo result) {
            super.onSuccess(result);
            ReaderController controller =  (ReaderController)getFragment();
            if (controller != null) {
            	controller.handleChapterInfo(result);
            }
        }
    }
}

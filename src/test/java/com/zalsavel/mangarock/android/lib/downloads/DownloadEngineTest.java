/*
 * Robolectric tests of the download engine. Chapters queued through DownloadScheduler are run by
 * BackgroundService, and runQueue keeps handing the service its start commands until the task is
 * finished; each test then checks the DownloadTask fields, the files in the task's folder and the
 * chapter service. One test swaps the service's SystemFacade to make its update thread fail.
 * Another opens a chapter through ReaderController and checks the tasks and priorities it creates.
 * The scheduler, services and DownloadReceiver listeners are shared singletons, so listeners are
 * removed and the database is released after each test.
 */
package com.zalsavel.mangarock.android.lib.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import unnamed.BrowseTestSupport;
import unnamed.ChapterViewInfo;
import unnamed.DownloadPathBuilder;
import unnamed.DownloadScheduler;
import unnamed.SystemFacade;
import unnamed.DownloadTask;
import unnamed.ReaderController;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.StorageUtils;
import unnamed.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest extends WithStandInServer {

    /**
     * The database and the services built on it belong to this test's application.
     */
    @After
    public void releaseDatabase() throws Exception {
        BrowseTestSupport.releaseDatabase();
    }

    /**
     * Hands the start commands the engine sends itself to the service until the task ends.
     */
    private static DownloadTask runQueue(BackgroundService service, long chapterId) throws Exception {
        // The task counts as done only when it exists, its status is 200 or more and the scheduler
        // no longer holds it active. A null task means the enqueue has not been stored yet.
        // Requiring the inactive check as well keeps callers from reading files while the worker
        // may still hold the task.
        BrowseTestSupport.runUntil(service, () -> {
            // getTaskByChapter takes an int; the chapter ids used here, such as 101, fit, so the
            // cast loses nothing.
            DownloadTask task = ServiceAccessors.getDownloadService().getTaskByChapter((int) chapterId);
            return task != null && task.status >= 200 && !DownloadScheduler.getInstance().isTaskActive(task.id);
        });
        // The task is read again after the wait so the caller gets the fields as they were stored
        // last, not the object seen inside the condition.
        return ServiceAccessors.getDownloadService().getTaskByChapter((int) chapterId);
    }

    /**
     * Fetches the source list with its flag set, then loads manga 1 of source 4 with the epoch as
     * its date. This stores the chapters (101 and up) that the tests enqueue and open.
     */
    private static void loadManga() throws Exception {
        ServiceFactory.getInstance().getSourceService().getSources(true);
        ServiceAccessors.getCacheManager().updateManga(1, 4, new Date(0), true);
    }

    @Test
    public void queuedChapterIsDownloadedIntoStorage() throws Exception {
        loadManga();
        // setupService runs the service's creation, so it is ready to take the start commands that
        // runQueue delivers.
        BackgroundService service = Robolectric.setupService(BackgroundService.class);

        final List<Integer> completed = new ArrayList<Integer>();
        // Records the progress value of each completed task. The looper assertion fails the test
        // if completion is ever reported off the main thread.
        DownloadReceiver.TaskCompleteListener listener = new DownloadReceiver.TaskCompleteListener() {
            @Override
            public void onTaskComplete(int priority, int status, long taskId, int progress) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                completed.add(progress);
            }
        };
        DownloadReceiver.addListener(listener);

        // Source 4, manga 1, chapter 101, with the name its folder is built from.
        DownloadScheduler.getInstance().enqueueChapters(4, 1, Arrays.asList(101), Arrays.asList("Chapter 1"));
        DownloadTask task = runQueue(service, 101);
        // The completion reaches the listener through the main looper, which Robolectric only
        // advances when idled. This polls up to 100 times at 20 ms, about 2 s, until one report
        // arrives.
        for (int i = 0; i < 100 && completed.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        DownloadReceiver.removeListener(listener);

        assertEquals(200, task.status);
        // A single completion reporting 5, matching the five page files checked next.
        assertEquals(Arrays.asList(5), completed);
        List<String> files = StorageUtils.listCachedFiles(new File(task.folderPath));
        assertEquals(5, files.size());
        for (String file : files) {
            assertTrue(new File(file).length() > 0);
        }
        // With both flags set, the chapter service's cursor for manga 1 lists one chapter: the one
        // just downloaded. The cursor is closed so the released database holds no open cursor.
        Cursor downloaded = ServiceFactory.getInstance().getChapterService().getChaptersCursor(1, true, true);
        assertEquals(1, downloaded.getCount());
        downloaded.close();
    }

    /**
     * A page the server answers with text is kept under its own name; a page it does not have
     * leaves the task waiting the retry delay the result asked for. Native graphics decode pages as
     * a device does, so text does not decode.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagesThatAreNoImageOrMissingEndAsTheirResultSays() throws Exception {
        // Works with the NATIVE graphics mode on the method, so decoding the text page fails as it
        // would on a device.
        BrowseTestSupport.startNativeGraphics();
        loadManga();
        BackgroundService service = Robolectric.setupService(BackgroundService.class);
        // The same folder is given to the task and listed afterwards, so the listing shows exactly
        // what the task wrote.
        String folder = DownloadPathBuilder.buildPath(4, 1, "Chapter 1", 101, false);
        DownloadScheduler.getInstance().enqueue(DownloadTask.create(
                Arrays.asList("http://127.0.0.1:8089/geo"), "Chapter 1", 101, 1, 4, folder));
        // The text page still lets the task finish with 200, and the file keeps the last segment
        // of its URL, "geo", as its name.
        assertEquals(200, runQueue(service, 101).status);
        assertEquals(Arrays.asList(new File(folder, "geo").getPath()), StorageUtils.listCachedFiles(new File(folder)));

        // enqueue returns the task id, which the wait below needs because this task is looked up
        // by id, not by chapter.
        long missing = DownloadScheduler.getInstance().enqueue(DownloadTask.create(
                Arrays.asList("http://127.0.0.1:8089/pages/4/102/99.png"), "Chapter 2", 102, 1, 4,
                DownloadPathBuilder.buildPath(4, 1, "Chapter 2", 102, false)));
        // Waits until the task reaches status 194 and is no longer active, so the retry delay has
        // been written before it is read.
        BrowseTestSupport.runUntil(service, () -> ServiceAccessors.getDownloadService().getTask(missing).status == 194
                && !DownloadScheduler.getInstance().isTaskActive(missing));
        assertEquals(10000, ServiceAccessors.getDownloadService().getTask(missing).retryDelay);
    }

    @Test
    public void updateThreadStartsAgainAfterAnError() throws Exception {
        final List<Thread> started = new ArrayList<Thread>();
        BackgroundService service = Robolectric.buildService(BackgroundService.class).get();
        // startThread records every thread the service starts. currentTimeMillis throws, so the
        // update thread fails as soon as it asks for the time.
        service.executor = new SystemFacade() {
            @Override
            public void startThread(Thread thread) {
                started.add(thread);
                thread.start();
            }

            @Override
            public long currentTimeMillis() {
                throw new IllegalStateException("no clock");
            }
        };
        service.onCreate();
        Intent intent = new Intent("com.zalsavel.mangarock.android.lib.downloads.ACTION_DOWNLOAD_SERVICE");

        service.onStartCommand(intent, 0, 1);
        // Waits up to 5 s for the first thread to die from the clock's exception before the next
        // command arrives.
        started.get(0).join(5000);
        // A second command after the failure must start a new thread, which raises the count to 2.
        // A service that still counted the dead thread as running would leave it at 1.
        service.onStartCommand(intent, 0, 2);

        assertEquals(2, started.size());
    }

    @Test
    public void readerOpensAChapterWithItsTaskAndPrefetchesTheNext() throws Exception {
        loadManga();
        final List<ChapterViewInfo> loaded = new ArrayList<ChapterViewInfo>();
        ReaderController.ReaderListener listener = new ReaderController.ReaderListener() {
            @Override
            public void onChapterLoaded(ChapterViewInfo chapterInfo) {
                loaded.add(chapterInfo);
            }

            @Override
            public void onChapterError(ChapterViewInfo chapterInfo, Throwable e) {
                // Any load error fails the test with its cause.
                throw new AssertionError(e);
            }
        };
        ReaderController reader = ReaderController.getInstance();
        reader.addListener(listener);
        // Opens chapter 102 of manga 1 from source 4, starting at page 0.
        reader.openChapter(102, 4, 1, 0, false);

        long deadline = System.currentTimeMillis() + 10000;
        DownloadTask next = null;
        // Runs for up to 10 s, idling the main looper so the listener is called, until the chapter
        // has loaded and a task exists for the following chapter, 103.
        while ((loaded.isEmpty() || next == null) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            next = ServiceAccessors.getDownloadService().getTaskByChapter(103);
            Thread.sleep(50);
        }
        // If the deadline passed without a load, this throws and fails the test.
        ChapterViewInfo chapter = loaded.get(0);
        assertEquals(5, chapter.getChapterCount());
        assertEquals(1, chapter.getChapterPosition());
        assertEquals(4, chapter.getPhotoUrls().size());
        // The opened chapter's task has priority 3 and the prefetched next chapter's has 2, so the
        // two are told apart by number.
        assertEquals(3, ServiceAccessors.getDownloadService().getTask(chapter.getTaskId()).priority);
        assertEquals(2, next.priority);
    }
}

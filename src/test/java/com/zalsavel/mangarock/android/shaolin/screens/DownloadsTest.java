/*
 * Exercises the download screens: choosing chapters to queue, the queue and downloaded sections of
 * the main screen, the progress screen and its edit modes, and deleting downloaded chapters along
 * with their files. Each test first loads the source list and manga 1 of source 4 into the cache,
 * then builds activities under Robolectric and drives them. Waits go through
 * BrowseTestSupport.runUntil, given the service field; that field is null until the first test
 * starts BackgroundService, which then downloads from StandInServer. Row text is read from views
 * the adapter builds on request, not from the laid-out list.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.shaolin.R;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.BrowseTestSupport;
import unnamed.DownloadScheduler;
import unnamed.DownloadTask;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.StorageUtils;
import unnamed.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends WithStandInServer {

    /**
     * Starts as null and is set once the first test starts the download engine; listOf and
     * finishes pass it to runUntil either way.
     */
    private BackgroundService service;

    @After
    public void releaseDatabase() throws Exception {
        // The database is released after each test so the next test opens a fresh one.
        BrowseTestSupport.releaseDatabase();
    }

    /**
     * Intent for a screen about manga 1, Iron Tide, from source 4, which is the manga loadManga
     * puts in the cache.
     */
    private static Intent chapterScreen(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("manga_id", 1).putExtra("manga_name", "Iron Tide").putExtra("source_id", 4);
    }

    private static DownloadTask task(int chapterId) {
        // Looked up again at every check rather than kept in a local, so status reads see the task
        // as it is now.
        return ServiceAccessors.getDownloadService().getTaskByChapter(chapterId);
    }

    private ListView listOf(Activity activity, int rows) throws Exception {
        return listOf(activity.getWindow().getDecorView(), rows);
    }

    private ListView listOf(View screen, int rows) throws Exception {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Waits until the adapter exists and holds exactly the given number of rows; a list that
        // is still loading, or that has extra rows, keeps the wait going.
        BrowseTestSupport.runUntil(service, () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static void tapRow(ListView list, int position) {
        // With a null convertView the adapter builds a new row, so no laid-out child is needed
        // before the click.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static String text(ListView list, int position, int viewId) {
        View row = list.getAdapter().getView(position, null, list);
        // A viewId of 0 means the row itself is the text view, as with group headers such as
        // Queuing.
        return ((TextView) (viewId == 0 ? row : row.findViewById(viewId))).getText().toString();
    }

    private void finishes(Activity activity) throws Exception {
        // Finishing is how each of these screens shows that its action has completed.
        BrowseTestSupport.runUntil(service, () -> activity.isFinishing());
    }

    /**
     * Opens the main activity on the given section and waits on the list in the fragment held in
     * android.R.id.content.
     */
    private ListView section(int sectionId, int rows) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaRockMainActivity.class)
                .putExtra("initial-tab", sectionId);
        MangaRockMainActivity main = Robolectric.buildActivity(MangaRockMainActivity.class, intent).setup().get();
        return listOf(main.getSupportFragmentManager().findFragmentById(android.R.id.content).getView(), rows);
    }

    private static void loadManga() throws Exception {
        // The sources are fetched before manga 1 of source 4 is updated into the cache.
        ServiceFactory.getInstance().getSourceService().getSources(true);
        ServiceAccessors.getCacheManager().updateManga(1, 4, new Date(0), true);
    }

    /**
     * Queues chapters 105 and 104 from the info screen and downloads them. It then deletes one
     * through the delete screen and the other through the downloaded editor, checking that their
     * files go too.
     */
    @Test
    public void queuedChaptersAreShownDownloadedAndDeletedWithTheirFiles() throws Exception {
        loadManga();
        MangaInfoActivity info = Robolectric.buildActivity(MangaInfoActivity.class,
                chapterScreen(MangaInfoActivity.class)).setup().get();
        // Five rows: the manga's five chapters, which the chooser also lists.
        listOf(info, 5);
        shadowOf(info).clickMenuItem(R.id.action_download_chapters);
        DownloadChaptersActivity choose = Robolectric.buildActivity(DownloadChaptersActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ListView chapters = listOf(choose, 5);
        // The download icon is the button's background, with no delete icon drawn over it.
        assertNull(((ImageButton) choose.findViewById(R.id.actionBtn)).getDrawable());
        View checkAll = choose.findViewById(R.id.checkAll);
        // Check all selects all five and the second click clears them, so only the two tapped rows
        // stay selected.
        checkAll.performClick();
        assertEquals("5 selected", ((TextView) choose.findViewById(R.id.selectedText)).getText().toString());
        checkAll.performClick();
        tapRow(chapters, 0);
        tapRow(chapters, 1);
        choose.findViewById(R.id.actionBtn).performClick();
        finishes(choose);
        assertEquals("2 chapters added to the download queue", ShadowToast.getTextOfLatestToast());

        // Section 9, the queue: one manga in the queuing group, with its two chapters.
        ListView queue = section(9, 2);
        assertEquals("Queuing", text(queue, 0, 0));
        // Row 1 is the manga under the Queuing header, and its count reads 2 for the two chapters
        // just queued.
        assertEquals("2", text(queue, 1, R.id.item_num_queue));
        tapRow(queue, 1);
        Intent progressIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadProgressActivity.class.getName(), progressIntent.getComponent().getClassName());
        DownloadProgressActivity progress = Robolectric.buildActivity(DownloadProgressActivity.class,
                progressIntent).setup().get();
        // Three rows: the Queuing header and the two tasks.
        ListView tasks = listOf(progress, 3);
        assertEquals("Queuing", text(tasks, 0, 0));

        // The engine downloads both from the stand-in server; the progress screen closes.
        service = Robolectric.setupService(BackgroundService.class);
        finishes(progress);
        assertEquals(200, task(105).status);
        assertEquals(200, task(104).status);
        File first = new File(task(105).folderPath);
        File second = new File(task(104).folderPath);
        // Chapter 105 has five cached pages; the second chapter's count is kept to show the first
        // delete leaves it alone.
        assertEquals(5, StorageUtils.listCachedFiles(first).size());
        int secondPages = StorageUtils.listCachedFiles(second).size();

        // Section 4, downloaded: grouped by source, 2 of the 5 chapters; a tap opens the info screen.
        ListView downloaded = section(4, 2);
        // The source header ends with (1), for the one manga downloaded from it.
        assertTrue(text(downloaded, 0, 0).endsWith("(1)"));
        assertEquals("2/5 chapters", text(downloaded, 1, R.id.item_subtitle));
        tapRow(downloaded, 1);
        Intent downloadedInfo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A tap on a downloaded manga opens its info screen with downloaded_mode 2, and that
        // screen lists only the 2 downloaded chapters.
        assertEquals(2, downloadedInfo.getIntExtra("downloaded_mode", 0));
        info = Robolectric.buildActivity(MangaInfoActivity.class, downloadedInfo).setup().get();
        listOf(info, 2);
        shadowOf(info).clickMenuItem(R.id.action_delete_chapters);
        DeleteChaptersActivity delete = Robolectric.buildActivity(DeleteChaptersActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        ListView downloadedChapters = listOf(delete, 2);
        // Row order is not fixed, so the row whose id is 105 is found before the tap.
        tapRow(downloadedChapters, downloadedChapters.getAdapter().getItemId(0) == 105 ? 0 : 1);
        delete.findViewById(R.id.actionBtn).performClick();
        finishes(delete);
        // The files may still be there when the screen finishes, so the wait accepts a folder that
        // is either gone or empty.
        BrowseTestSupport.runUntil(service, () -> !first.exists() || StorageUtils.listCachedFiles(first).isEmpty());
        assertEquals(secondPages, StorageUtils.listCachedFiles(second).size());

        // The downloaded editor lists the 2 remaining rows; check all followed by delete removes
        // the second chapter's files.
        EditDownloadedActivity edit = Robolectric.buildActivity(EditDownloadedActivity.class).setup().get();
        listOf(edit, 2);
        edit.findViewById(R.id.checkAll).performClick();
        edit.findViewById(R.id.actionBtn).performClick();
        finishes(edit);
        BrowseTestSupport.runUntil(service, () -> !second.exists() || StorageUtils.listCachedFiles(second).isEmpty());
    }

    @Test
    public void progressShowsLivePagesAndItsEditModeAndTheQueueEditorDelete() throws Exception {
        loadManga();
        // Chapter 101 is queued with two page names and chapter 102 through enqueueChapters;
        // taskId keeps 101's task for the update and the delete check.
        DownloadScheduler.getInstance().enqueue(DownloadTask.create(
                Arrays.asList("page1", "page2"), "Chapter 1", 101, 1, 4, null));
        DownloadScheduler.getInstance().enqueueChapters(4, 1, Arrays.asList(102), Arrays.asList("Chapter 2"));
        long taskId = task(101).id;

        DownloadProgressActivity progress = Robolectric.buildActivity(DownloadProgressActivity.class,
                chapterScreen(DownloadProgressActivity.class)).setup().get();
        ListView tasks = listOf(progress, 3);
        // Task rows have no fixed order, so the row is 1 if it shows Chapter 1 and 2 otherwise.
        int row = ((TextView) tasks.getAdapter().getView(1, null, tasks).findViewById(R.id.name)).getText()
                .toString().equals("Chapter 1") ? 1 : 2;
        // After this update, the row for chapter 1, which has two pages, must read 50%.
        DownloadReceiver.sendRequestUpdate(progress, 1, taskId, 0, "url", 200, 1);
        // The update is handled through the main looper, which is drained before the percent is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("50%", text(tasks, row, R.id.percent));
        // The fragment's view made again, as on a return from the back stack, shows the list.
        Fragment fragment = progress.getSupportFragmentManager().findFragmentByTag("download_progress_fragment");
        // Detaching and then attaching, each executed at once, destroys and rebuilds the
        // fragment's view while the fragment itself is kept.
        progress.getSupportFragmentManager().beginTransaction().detach(fragment).commit();
        progress.getSupportFragmentManager().executePendingTransactions();
        progress.getSupportFragmentManager().beginTransaction().attach(fragment).commit();
        progress.getSupportFragmentManager().executePendingTransactions();
        listOf(fragment.getView(), 3);

        // Mode 1: check all counts the two tasks, not the header; delete closes with result 2.
        DownloadProgressActivity editing = Robolectric.buildActivity(DownloadProgressActivity.class,
                chapterScreen(DownloadProgressActivity.class).putExtra("mode", 1)).setup().get();
        listOf(editing, 3);
        editing.findViewById(R.id.checkAll).performClick();
        assertEquals("2 selected", ((TextView) editing.findViewById(R.id.selectedText)).getText().toString());
        editing.findViewById(R.id.actionBtn).performClick();
        finishes(editing);
        // The result code and the deleted task's state both read 2.
        assertEquals(2, shadowOf(editing).getResultCode());
        assertEquals(2, ServiceAccessors.getDownloadService().getTask(taskId).state);
        // The edit screen's check all, tapped before its first load, has nothing to check.
        EditDownloadProgressActivity early = Robolectric.buildActivity(EditDownloadProgressActivity.class,
                chapterScreen(EditDownloadProgressActivity.class)).create().get();
        early.findViewById(R.id.checkAll).performClick();
        assertEquals("0 selected", ((TextView) early.findViewById(R.id.selectedText)).getText().toString());

        // Deleting a chapter removes its completed download and leaves its queued one.
        DownloadTask done = DownloadTask.create(Arrays.asList("page1"), "Chapter 4", 104, 1, 4, null);
        // A status of 200 marks this task as downloaded, which is the status the engine left on
        // finished chapters in the first test.
        done.status = 200;
        DownloadScheduler.getInstance().enqueue(done);
        // The queued task for chapter 104 gets the next id, done.id + 1, which the check below
        // reads.
        DownloadScheduler.getInstance().enqueueChapters(4, 1, Arrays.asList(104), Arrays.asList("Chapter 4"));
        ServiceAccessors.getDownloadService().deleteDownloadedChapters(Arrays.asList(104));
        // State 2 on the completed task and 0 on the queued one show the delete touched only the
        // downloaded copy.
        assertEquals(2, ServiceAccessors.getDownloadService().getTask(done.id).state);
        assertEquals(0, ServiceAccessors.getDownloadService().getTask(done.id + 1).state);

        // The queue editor removes a queued manga's chapters.
        DownloadScheduler.getInstance().enqueueChapters(4, 1, Arrays.asList(103), Arrays.asList("Chapter 3"));
        EditDownloadingActivity queue = Robolectric.buildActivity(EditDownloadingActivity.class).setup().get();
        // Two rows, as in the queue section: the group header and the manga.
        listOf(queue, 2);
        queue.findViewById(R.id.checkAll).performClick();
        queue.findViewById(R.id.actionBtn).performClick();
        finishes(queue);
        // An empty download queue cursor shows that every queued chapter of the manga was removed.
        assertEquals(0, ServiceFactory.getInstance().getMangaService().queryDownloadQueueCursor().getCount());
    }
}

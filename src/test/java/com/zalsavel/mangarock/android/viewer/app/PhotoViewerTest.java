/*
 * Runs PhotoViewer, the chapter reader, with native Robolectric graphics so that page bitmaps are
 * really decoded and drawn. Before each test the BackgroundService is set up and sources plus
 * manga 1 on source 4 are loaded. BrowseTestSupport.runUntil then drives that service and polls a
 * condition, which is how every test waits for pages, downloads and saved progress. Helpers open
 * the viewer at a chapter and page, download chapter 101 to completion, wait for a real page image
 * and tap near either edge. After each test all download threads and the service's update thread
 * are waited out before the database is released, since they write to it.
 */
package com.zalsavel.mangarock.android.viewer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.shaolin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppPreferences;
import unnamed.BrowseTestSupport;
import unnamed.ChapterViewInfo;
import unnamed.DownloadScheduler;
import unnamed.DownloadStatus;
import unnamed.DownloadTask;
import unnamed.Photo;
import unnamed.PhotoViewerAd;
import unnamed.PrefsHelper;
import unnamed.ReaderController;
import unnamed.ReaderInfo;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest extends WithStandInServer {
    /**
     * Kept so that runUntil can drive it and releaseDatabase can read its updateThread field.
     */
    private BackgroundService service;

    @Before
    public void loadManga() throws Exception {
        BrowseTestSupport.startNativeGraphics();
        service = Robolectric.setupService(BackgroundService.class);
        ServiceFactory.getInstance().getSourceService().getSources(true);
        ServiceAccessors.getCacheManager().updateManga(1, 4, new Date(0), true);
    }

    @After
    public void releaseDatabase() throws Exception {
        // The engine's threads write to the database until they end: the next test's database,
        // once it is there.
        DownloadScheduler.getInstance().stopAll();
        // Polls every 20 ms with no time limit, so a scheduler that never frees its slots hangs
        // the teardown rather than failing it.
        while (DownloadScheduler.getInstance().getAvailableQueueSize() < 2) {
            Thread.sleep(20);
        }
        // So does the service's update pass, which also opens the database again if it is let run
        // past the release.
        Field update = BackgroundService.class.getDeclaredField("updateThread");
        update.setAccessible(true);
        // The field is read by reflection because it is private; null is taken to mean the update
        // pass has ended.
        while (update.get(service) != null) {
            Thread.sleep(20);
        }
        BrowseTestSupport.releaseDatabase();
    }

    private static ActivityController<PhotoViewer> open(int chapterId, int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewer.class)
                .putExtra("reader_info", new ReaderInfo("Iron Tide", chapterId, 1, 4, page, true));
        return Robolectric.buildActivity(PhotoViewer.class, intent).setup();
    }

    /**
     * Downloads chapter 1 as the download screen does, to its end.
     */
    private void downloadFirstChapter() throws Exception {
        DownloadScheduler.getInstance().enqueueChapters(4, 1, Arrays.asList(101), Arrays.asList("Chapter 1"));
        BrowseTestSupport.runUntil(service, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DownloadTask task = ServiceAccessors.getDownloadService().getTaskByChapter(101);
                // Also requiring that the task is no longer active makes the wait end only after
                // the scheduler has let the task go, not merely once its status reads completed.
                return task != null && DownloadStatus.isCompleted(task.status)
                        && !DownloadScheduler.getInstance().isTaskActive(task.id);
            }
        });
    }

    /**
     * Waits until the page of that number shows its image.
     */
    private void waitForPage(final PhotoViewer viewer, final int page) throws Exception {
        BrowseTestSupport.runUntil(service, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Photo photo = viewer.getCurrentPhoto();
                // Ad pages are skipped and the bitmap must be loaded, so a matching index alone
                // does not end the wait.
                return photo != null && !(photo instanceof PhotoViewerAd) && photo.getItem().getIndex() == page
                        && photo.getBitmap() != null;
            }
        });
    }

    private static String subtitle(PhotoViewer viewer) {
        return ((TextView) viewer.findViewById(R.id.photoviewer_subtitle)).getText().toString();
    }

    private static void tap(PhotoViewer viewer, boolean right) {
        int width = viewer.getWindow().getDecorView().getWidth();
        // Taps land at 90% or 10% of the window width: in a 480-pixel window that is x 432 or x
        // 48, always at y 100.
        viewer.onTap(right ? width * 9 / 10 : width / 10, 100);
    }

    @Test
    public void readsTurnsCrossesChaptersChangesDirectionAndReopensAtThePage() throws Exception {
        ActivityController<PhotoViewer> controller = open(101, 0);
        final PhotoViewer viewer = controller.get();
        waitForPage(viewer, 0);
        assertEquals("Chapter 1", subtitle(viewer));
        View root = viewer.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, so the target folder must
        // exist there for the screenshot to be written.
        FileOutputStream out = new FileOutputStream("target/reader-page.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        // Chapter 1 has pages 0 to 4, so four right taps reach the last page and the fifth crosses
        // into Chapter 2 at page 0.
        for (int page = 1; page < 5; page++) {
            tap(viewer, true);
            waitForPage(viewer, page);
        }
        tap(viewer, true);
        BrowseTestSupport.runUntil(service, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Chapter 2".equals(subtitle(viewer));
            }
        });
        waitForPage(viewer, 0);

        viewer.findViewById(R.id.photoviewer_setting_button).performClick();
        View settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        settings.findViewById(R.id.photoviewer_setting_reading_direction_switch).performClick();
        // The switch clears the stored direction, after which left taps move forward: two of them
        // go from page 0 to page 2.
        assertFalse(AppPreferences.isViewerReadingDirection());
        tap(viewer, false);
        waitForPage(viewer, 1);
        tap(viewer, false);
        waitForPage(viewer, 2);
        // Stream mode reads left to right and scrolls: a page is taller than three quarters of the screen.
        settings.findViewById(R.id.photoviewer_setting_reading_mode_switch).performClick();
        assertFalse(PrefsHelper.getBoolean("viewer-reading-mode", true));
        tap(viewer, true);
        tap(viewer, true);
        waitForPage(viewer, 3);

        // Tearing the activity down writes the reading position; the wait ends once page 3 is
        // recorded, and chapter 102 is checked with it before the viewer is reopened there.
        controller.pause().stop().destroy();
        BrowseTestSupport.runUntil(service, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ServiceAccessors.getCacheManager().getRecentManga(1).getCurrentPage() == 3;
            }
        });
        assertEquals(102, ServiceAccessors.getCacheManager().getRecentManga(1).getChapId());
        waitForPage(open(102, 3).get(), 3);
    }

    @Test
    public void controlsShowTitlesToggleLockRotationRefreshSayTheStartAndGoBack() throws Exception {
        ActivityController<PhotoViewer> controller = open(101, 0);
        PhotoViewer viewer = controller.get();
        waitForPage(viewer, 0);
        assertEquals("Iron Tide", ((TextView) viewer.findViewById(R.id.photoviewer_title)).getText().toString());
        View bar = viewer.findViewById(R.id.photoviewer_top_bar);
        boolean shown = bar.isShown();
        // A tap in the middle of the width toggles the top bar, whatever state it started in.
        viewer.onTap(viewer.getWindow().getDecorView().getWidth() / 2, 100);
        ShadowLooper.idleMainLooper();
        assertEquals(!shown, bar.isShown());

        viewer.findViewById(R.id.photoviewer_lock_button).performClick();
        ShadowLooper.idleMainLooper();
        // The first lock click pins portrait once the looper has run; the second is asserted at
        // once to release it to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        viewer.findViewById(R.id.photoviewer_lock_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, viewer.getRequestedOrientation());

        viewer.findViewById(R.id.photoviewer_refresh_button).performClick();
        waitForPage(viewer, 0);
        tap(viewer, false);
        // One left tap from page 0 shows the ad page before the chapter; a second asks for a
        // previous chapter, and chapter 101 has none, so a toast says so.
        assertTrue(viewer.getCurrentPhoto() instanceof PhotoViewerAd);
        tap(viewer, false);
        ShadowLooper.idleMainLooper();
        assertEquals(viewer.getString(R.string.photoviewer_no_prev_chapter), ShadowToast.getTextOfLatestToast());

        AppPreferences.setViewerDoubleBackToExit(true);
        viewer.onBackPressed();
        // With double-back on, the first back only warns; the back button then finishes the viewer
        // and returns page 0 as recent_page.
        assertFalse(viewer.isFinishing());
        assertEquals(viewer.getString(R.string.photoviewer_tap_more_to_exit), ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.photoviewer_back_button).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra("recent_page", -1));
    }

    @Test
    public void readsADownloadedChapterOfflineAndClosesOnOneThatIsNot() throws Exception {
        downloadFirstChapter();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for both viewers below.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        PhotoViewer viewer = open(101, 3).get();
        waitForPage(viewer, 3);
        // Downloaded chapter 101 opens at page 3 from its files, with all five pages.
        assertEquals(5, viewer.getPhotoCount());

        PhotoViewer notDownloaded = open(105, 0).get();
        // Chapter 105 was never downloaded, so offline it closes at once with a toast.
        assertTrue(notDownloaded.isFinishing());
        assertEquals(notDownloaded.getString(R.string.connect_internet_to_read_manga), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadOfTheOpenChapterIsTold() throws Exception {
        PhotoViewer viewer = open(101, 0).get();
        waitForPage(viewer, 0);
        DownloadTask task = ServiceAccessors.getDownloadService().getTaskByChapter(101);
        assertNotNull(task);
        // Reporting completion with these values for the task of the open chapter must bring up
        // the download-failed toast.
        viewer.onTaskComplete(3, 404, task.id, 2);
        assertEquals(viewer.getString(R.string.photoviewer_download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedChapterWhoseFilesAreGoneIsDownloadedAgainAndNotToldDownloaded() throws Exception {
        downloadFirstChapter();
        for (File page : new File(ServiceAccessors.getDownloadService().getTaskByChapter(101).folderPath).listFiles()) {
            page.delete();
        }
        // A one-element array lets the anonymous listener hand the loaded chapter back, since
        // captured locals must be effectively final.
        final ChapterViewInfo[] loaded = new ChapterViewInfo[1];
        ReaderController.ReaderListener viewer = new ReaderController.ReaderListener() {
            @Override
            public void onChapterLoaded(ChapterViewInfo chapterInfo) {
                loaded[0] = chapterInfo;
            }

            @Override
            public void onChapterError(ChapterViewInfo currentChapterInfo, Throwable e) {
            }
        };
        ReaderController.getInstance().addListener(viewer);
        ReaderController.getInstance().openChapter(101, 4, 1, 0, true);
        BrowseTestSupport.runUntil(service, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null;
            }
        });
        assertEquals(5, loaded[0].getPhotoUrls().size());
        // The chapter has a completed task but no files, so it is reported as not downloaded and
        // loaded with its five page URLs, and a new task is then run to completion.
        assertFalse(loaded[0].isDownloaded());
        BrowseTestSupport.runUntil(service, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                DownloadTask task = ServiceAccessors.getDownloadService().getTask(loaded[0].getTaskId());
                return task != null && DownloadStatus.isCompleted(task.status)
                        && !DownloadScheduler.getInstance().isTaskActive(task.id);
            }
        });
    }

    @Test
    public void aViewerClosedAfterTheNextOneOpensLeavesItReading() throws Exception {
        ActivityController<PhotoViewer> first = open(101, 0);
        waitForPage(first.get(), 0);
        // The first viewer is stopped but destroyed only after the second opens, as happens when
        // one activity starts another; the second must still load and move on to Chapter 3 with
        // the next button.
        first.pause().stop();
        final ActivityController<PhotoViewer> second = open(102, 0);
        first.destroy();
        waitForPage(second.get(), 0);
        second.get().findViewById(R.id.photoviewer_next_button).performClick();
        BrowseTestSupport.runUntil(service, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Chapter 3".equals(subtitle(second.get()));
            }
        });
    }

    @Test
    public void readsPhotoFilesWithoutReaderInfoKeepsItsStateAndClosesOffline() throws Exception {
        File folder = Files.createTempDirectory("pages").toFile();
        ArrayList<String> files = new ArrayList<String>();
        for (int page = 0; page < 2; page++) {
            // Two 60 by 80 PNG files named 0.png and 1.png serve as pages; index-hint 1 opens the
            // viewer at the second.
            File file = new File(folder, page + ".png");
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            files.add(file.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewer.class)
                .putStringArrayListExtra("photo_files", files).putExtra("index-hint", 1);
        ActivityController<PhotoViewer> controller = Robolectric.buildActivity(PhotoViewer.class, intent).setup();
        waitForPage(controller.get(), 1);
        // Pausing and saving instance state must not throw for a viewer that has no reader info.
        controller.pause().saveInstanceState(new Bundle());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Even with local files, the viewer finishes at once when there is no network.
        PhotoViewer offline = Robolectric.buildActivity(PhotoViewer.class, intent).setup().get();
        assertTrue(offline.isFinishing());
    }
}

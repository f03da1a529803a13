/*
 * Helpers that the UI tests call between steps. settle() and runUntil() alternate between running
 * the main looper and sleeping, so work on the AsyncTask pool can post results back and those
 * results can be handled. reset() and releaseDatabase() end a test: they wait for pooled jobs,
 * release the ORMLite helper and clear the static instance fields of the classes that hold the
 * database. This lets the next test start on a new database.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the tests: let the main looper's clock run until background tasks are done, choose
 * sources, press Back, start native graphics, and drop the singletons that hold a test's database.
 */
public class BrowseTestSupport {

    /**
     * Each round runs 50 ms of main-looper time and sleeps 20 ms of real time. It stops after four
     * rounds in a row with no active pool thread, or after 800 rounds, which is at least 16 s of
     * sleeping.
     */
    public static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 800 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            // Any active thread sets the count back to zero, so only four quiet rounds in a row
            // end the loop.
            quiet = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 ? quiet + 1 : 0;
        }
        // Runs whatever the last finished task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread, handing the engine's start commands to its service when there is one,
     * until done holds.
     */
    public static void runUntil(BackgroundService service, Callable<Boolean> done) throws Exception {
        // The limit is 30 s of wall-clock time, not looper time. Running out of time fails the
        // test with an AssertionError.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            // Each round hands on at most one started-service intent.
            Intent intent = service == null ? null
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                // Every intent is delivered with flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The user's choice of sources, as the source list saves it: these ids chosen, the others not. */
    public static void chooseSources(Integer... ids) throws Exception {
        List<MangaSource> sources = ServiceAccessors.getSourceService().getSources(true);
        for (MangaSource source : sources) {
            // Ids not passed in are set to unselected, so the saved choice is exactly the given
            // ids.
            source.setUserSelected(Arrays.asList(ids).contains(source.getId()));
        }
        ServiceAccessors.getSourceService().saveSources(sources);
    }

    /** The Back key, pressed and released. */
    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * settle() comes first so that running tasks and their posted results finish before the
     * database goes away.
     */
    public static void reset() throws Exception {
        settle();
        releaseDatabase();
    }

    /**
     * Robolectric's native graphics fail when first used off the main thread, as the download
     * engine does when it recompresses a page: a file is decoded here first.
     */
    public static void startNativeGraphics() throws IOException {
        File file = File.createTempFile("warm-up", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Waits until every background job queued has run, since a job that is left writes to the next
     * test's database once it is there; then releases the test's database and drops the singletons
     * that hold it.
     */
    public static void releaseDatabase() throws Exception {
        ThreadPoolExecutor jobs = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The task count includes queued jobs as well as running ones, so this loop also waits for
        // jobs that have not started yet.
        while (jobs.getCompletedTaskCount() < jobs.getTaskCount()) {
            Thread.sleep(20);
        }
        OpenHelperManager.releaseHelper();
        // Each listed class must declare a static field named instance, otherwise getDeclaredField
        // throws. Setting it to null makes the next lookup build a new object on the new database.
        for (Class<?> type : new Class<?>[] { OrmliteMangaCache.class, ServiceFactory.class, ReaderController.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}

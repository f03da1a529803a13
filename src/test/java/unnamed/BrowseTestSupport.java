package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared steps of the browse screens' tests: wait for background tasks and the main looper, and
 * drop the singletons that hold a test's database.
 */
public class BrowseTestSupport {

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && i > 4) {
                shadowOf(Looper.getMainLooper()).idle();
                if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0) {
                    return;
                }
            }
        }
    }

    public static void reset() throws Exception {
        settle();
        OpenHelperManager.releaseHelper();
        for (Class<?> type : new Class<?>[] { OrmliteMangaCache.class, ServiceFactory.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}

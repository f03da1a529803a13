/*
 * Exercises the app's manga, source and task-scheduler services end to end against the server that
 * WithStandInServer runs. Each test first loads source 4's catalogue or queues tasks. It then
 * edits stored rows directly through the repository from OrmliteMangaCache.getInstance to set up
 * older state. Finally it checks what a sync or a scheduled-task pass leaves in the database.
 * Scheduled tasks run by starting BackgroundService with its run action and polling until the
 * service stops itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.tasks.CleanupTask;
import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;
import com.zalsavel.mangarock.android.lib.tasks.SyncMangasTask;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaLatestFragment;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The catalogue, latest-updates, favourites and scheduled-task jobs through ServiceAccessors,
 * against the stand-in server and its catalogue.json (source 4: manga 1-10, 5 blocked in the US,
 * 8 removed).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends WithStandInServer {

    /** Each test gets a fresh database, so the singletons that hold it start again. */
    @After
    public void reset() throws Exception {
        BrowseTestSupport.releaseDatabase();
    }

    /**
     * Fetches source 4 and has the cache manager fetch its mangas for "US"; the counts the tests
     * assert afterwards rely on this call having stored the catalogue.
     */
    private MangaSource loadCatalogue() throws Exception {
        MangaSource source = ServiceAccessors.getSourceService().getSourceById(4);
        ServiceAccessors.getCacheManager().getMangasBySource(source, "US");
        return source;
    }

    /**
     * Reads the count before closing, so no test leaves a cursor open.
     */
    private int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void catalogueIsStoredThenSyncedByTimestamp() throws Exception {
        MangaSource source = loadCatalogue();
        MangaService mangas = ServiceAccessors.getCacheManager();
        // 10 mangas in the catalogue, minus manga 5 blocked in the US and manga 8 removed, gives 8
        // rows.
        assertEquals(8, count(mangas.queryMangas(source, "US", 0, null, 0, null)));
        // Source 4 is read again rather than reused, because the load stored the timestamp on the
        // source row and not on the source object already held.
        assertEquals(1796817600000L, ServiceAccessors.getSourceService().getSourceById(4).getLastUpdate());
        // Manga 8 was in the catalogue before the server removed it.
        Manga removed = new Manga();
        removed.setId(8);
        removed.setName("Removed");
        removed.setSource(source);
        // Writes the row straight into the repository, so the service never saw it arrive.
        OrmliteMangaCache.getInstance(null).createOrUpdateEntity(removed);

        // The sync starts from a timestamp below the source's stored one, so it covers the
        // removal; manga 8's row goes and the count is back to 8.
        mangas.syncManga("US", 4, 1796400000000L);
        assertNull(mangas.getMangaById(8));
        assertEquals(8, count(mangas.queryMangas(source, "US", 0, null, 0, null)));
    }

    @Test(expected = MangaNotAvailableException.class)
    public void mangaInfoAnswersNoUpdateThenNotAvailable() throws Exception {
        loadCatalogue();
        assertTrue(ServiceAccessors.getCacheManager().getMangaInfo(4, 1).isNotUpdated);
        // The test passes only if this call throws MangaNotAvailableException; the call for manga
        // 1 above must not throw.
        ServiceAccessors.getCacheManager().getMangaInfo(4, 9);
    }

    @Test
    public void latestUpdatesAreStoredAndPaged() throws Exception {
        loadCatalogue();
        // Latest updates are fetched only after the catalogue is loaded, and then page 0 is read
        // from the stored rows.
        ServiceAccessors.getCacheManager().getMangaUpdates(4, "US");
        MangaLatestFragment.CursorResult page = ServiceAccessors.getCacheManager().getLatestMangaPage(4, "US", false, 0, 0, null);
        assertEquals(3, count(page.cursor));
        assertFalse(page.refreshOnEmpty);
    }

    @Test
    public void favouritesGetTheirNewChapterCounts() throws Exception {
        loadCatalogue();
        MangaService mangas = ServiceAccessors.getCacheManager();
        // Stores manga 1 with its chapters; the deletes below rely on chapters 104 and 105 being
        // present.
        mangas.updateManga(1, 4, new Date(0), true);
        // Manga 1 was made a favourite before chapters 104 and 105 came out.
        CacheRepository repository = OrmliteMangaCache.getInstance(null);
        repository.deleteById(104, MangaChapter.class);
        repository.deleteById(105, MangaChapter.class);
        ContentValues old = new ContentValues();
        old.put("lastUpdate", 0L);
        // With lastUpdate at 0 the manga looks older than the server's copy, so syncFavorites has
        // to check it.
        repository.updateByIntColumn("Manga", "_id", 1, old);
        // The manga is read back after the update, so the favourite is built from the row as just
        // changed.
        mangas.saveFavorite(mangas.getMangaById(1));

        mangas.syncFavorites();
        // 2 counts the chapters 104 and 105 that the sync found again.
        assertEquals(2, repository.queryById(1, Favorite.class).getNumNewChapters());
        assertEquals(1, AppPreferences.getNumberOfLatestFavorites());
    }

    @Test
    public void dueTaskRunsOnceIsSavedAndSetsTheNextAlarm() throws Exception {
        // Unlike the other tests, no catalogue load comes first here, so the repository is asked
        // for with the application context.
        CacheRepository repository = OrmliteMangaCache.getInstance(RuntimeEnvironment.getApplication());
        // A stored row whose class is no task is dropped, and the due task still runs.
        ScheduledTask stray = new ScheduledTask();
        // mName holds a class name; java.lang.Object is no task class, so this row must be
        // dropped.
        stray.mName = "java.lang.Object";
        ServiceAccessors.getTaskScheduler().addTask(stray);
        DownloadTask removed = new DownloadTask();
        // A deleted download row, which the pass must remove (checked below).
        removed.deleted = true;
        repository.createOrUpdateEntity(removed);
        CleanupTask task = new CleanupTask();
        // A timestamp of now makes the task due on the first pass.
        task.mTimestamp = System.currentTimeMillis();
        ServiceAccessors.getTaskScheduler().addTask(task);

        runScheduledTasks();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertNull(repository.queryById(stray.mId, ScheduledTask.class));
        assertNull(repository.queryById(removed.id, DownloadTask.class));
        ScheduledTask saved = repository.queryById(task.mId, ScheduledTask.class);
        assertEquals(ScheduledTask.STATUS_READY, saved.mStatus);
        // The next run is more than 5 * 3600 * 1000 = 18,000,000 ms (5 hours) after the one just
        // done.
        assertTrue(saved.mTimestamp > task.mTimestamp + 5 * 3600 * 1000L);
        // The alarm is set for exactly the saved task's next timestamp.
        assertEquals(saved.mTimestamp, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void catalogueSyncWaitsForAChosenSourceAndLoadsANewOneInFull() throws Exception {
        ScheduledTaskService scheduler = ServiceAccessors.getTaskScheduler();
        // With no source chosen, this pass must still end with no sync task left queued.
        scheduler.addTask(new SyncMangasTask());
        runScheduledTasks();
        assertFalse(scheduler.hasSyncMangasTask());

        // Source 4 chosen, its list never opened.
        BrowseTestSupport.chooseSources(4);
        scheduler.addTask(new SyncMangasTask());
        runScheduledTasks();
        assertFalse(scheduler.hasSyncMangasTask());
        MangaSource source = ServiceAccessors.getSourceService().getSourceById(4);
        // The same 8 rows and timestamp as loadCatalogue gives: the chosen source was loaded in
        // full by the task alone.
        assertEquals(8, count(ServiceAccessors.getCacheManager().queryMangas(source, "US", 0, null, 0, null)));
        assertEquals(1796817600000L, source.getLastUpdate());
    }

    /** One pass of the background service's scheduled tasks, as its alarm starts it. */
    private void runScheduledTasks() throws Exception {
        // The action string names the service's run action; the test gives it as a literal string.
        Intent run = new Intent("com.zalsavel.mangarock.android.lib.downloads.ACTION_RUN_SCHEDULED_TASKS");
        // startCommand(0, 1) passes flags 0 and startId 1, as a single alarm start would.
        BackgroundService service = Robolectric.buildService(BackgroundService.class, run).create().startCommand(0, 1).get();
        // The runner thread stops the service once no task is pending.
        BrowseTestSupport.runUntil(null, () -> Shadows.shadowOf(service).isStoppedBySelf());
    }
}

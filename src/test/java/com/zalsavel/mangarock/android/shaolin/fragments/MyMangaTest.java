/*
 * Robolectric tests of the Favourites and Recent sections of the main screen and of their edit
 * screens. The helpers fill the database first, through the same MangaService calls the info
 * screen and the reader use: loadCatalogue fetches both sources, addFavorites saves three
 * favourites and addRecent saves reading progress for two manga. main then builds
 * MangaRockMainActivity at a section, and list, text and tap read and click its rows. The edit
 * screens are built by hand from the intent the main screen started, and their result is handed
 * back with receiveResult. The database is released after each test.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.TristateCheckBox;
import com.zalsavel.mangarock.android.shaolin.screens.EditFavoriteActivity;
import com.zalsavel.mangarock.android.shaolin.screens.EditRecentActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;

import unnamed.BrowseTestSupport;
import unnamed.MangaService;
import unnamed.OrmliteMangaCache;
import unnamed.ReaderInfo;
import unnamed.ServiceAccessors;
import unnamed.WithStandInServer;

/**
 * Favourites and recent history from the main screen's sections 3 and 5, with their edit screens,
 * over the stand-in server's catalogue (source 4: manga 1-10, source 3: manga 11-18).
 */
@RunWith(RobolectricTestRunner.class)
public class MyMangaTest extends WithStandInServer {

    @After
    public void reset() throws Exception {
        BrowseTestSupport.releaseDatabase();
    }

    /** Lets the looper's clock run (the action bar builds its menu on a frame) and background work end. */
    private static void settle() throws InterruptedException {
        // Each of the 40 rounds moves the paused looper's clock on by 50 ms and sleeps 50 ms of
        // real time. That gives about 2 s of each, so frame callbacks and background threads both
        // finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static MangaService loadCatalogue() throws Exception {
        MangaService mangas = ServiceAccessors.getCacheManager();
        for (int source : new int[] { 4, 3 }) {
            // Fetches the US catalogue of sources 4 and 3, so getMangaById can find manga 1, 2 and
            // 11.
            mangas.getMangasBySource(ServiceAccessors.getSourceService().getSourceById(source), "US");
        }
        return mangas;
    }

    /** Favourites 1 and 2 of source 4 and 11 of source 3, as the info screen saves them. */
    private static void addFavorites() throws Exception {
        MangaService mangas = loadCatalogue();
        for (int id : new int[] { 1, 2, 11 }) {
            mangas.saveFavorite(mangas.getMangaById(id));
        }
    }

    /** Page 5 of the first chapter of manga 1 (source 4), then of manga 11 (source 3), as the reader saves them. */
    private static void addRecent() throws Exception {
        MangaService mangas = loadCatalogue();
        for (int id : new int[] { 1, 11 }) {
            // Ids below 11 belong to source 4 and the rest to source 3, matching the ranges 1-10
            // and 11-18. The update also loads the chapters read on the next line.
            Manga manga = mangas.updateManga(id, id < 11 ? 4 : 3, new Date(0), true);
            mangas.saveReadingProgress(manga, manga.getChapters().get(0), 5);
            // The pause gives the two entries different save times, so manga 11 is the one read
            // last and sits at row 0 of the history.
            Thread.sleep(10);
        }
    }

    /**
     * Returns the controller, not just the activity, so a test can pause and resume it later.
     */
    private static ActivityController<MangaRockMainActivity> main(int section) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaRockMainActivity.class)
                .putExtra("initial-tab", section);
        ActivityController<MangaRockMainActivity> controller = Robolectric.buildActivity(MangaRockMainActivity.class, intent).setup();
        settle();
        return controller;
    }

    private static MangaRockMainActivity openSection(int section) throws Exception {
        return main(section).get();
    }

    private static Fragment content(FragmentActivity activity, int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.listView);
    }

    private static String text(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        // An id of 0 reads the row itself as the TextView, which is how the source header rows are
        // read.
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }

    private static void tap(ListView list, int position) {
        // The row's view is built and passed on, so click handlers that read the clicked view get
        // one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void favouritesAreGroupedBySourceSearchedRefreshedAndOpenTheirInfo() throws Exception {
        addFavorites();
        // Manga 1 became a favourite before its chapters 104 and 105 came out.
        Manga old = ServiceAccessors.getCacheManager().updateManga(1, 4, new Date(0), true);
        OrmliteMangaCache repository = OrmliteMangaCache.getInstance(null);
        repository.deleteById(104, MangaChapter.class);
        repository.deleteById(105, MangaChapter.class);
        old.setLastUpdate(0);
        repository.createOrUpdateEntity(old);
        ServiceAccessors.getCacheManager().saveFavorite(old);
        MangaRockMainActivity activity = openSection(3);
        MangaFavoriteFragment favorites = (MangaFavoriteFragment) content(activity, android.R.id.content);
        ListView list = list(favorites);
        // 5 rows: a header for each source plus 3 favourites. Row 0 is source 3's header, row 1
        // manga 11, row 2 source 4's header, rows 3 and 4 manga 1 and 2.
        assertEquals(5, list.getAdapter().getCount());
        String source3 = ServiceAccessors.getSourceService().getSourceById(3).getSourceName();
        assertEquals(source3 + " (1)", text(list, 0, 0));
        assertEquals(ServiceAccessors.getSourceService().getSourceById(4).getSourceName() + " (2)", text(list, 2, 0));
        assertEquals(ServiceAccessors.getCacheManager().getMangaById(1).getAuthor(), text(list, 3, R.id.item_author));

        favorites.searchView.setQuery(ServiceAccessors.getCacheManager().getMangaById(11).getName(), false);
        settle();
        // Searching by manga 11's name leaves its source header and the manga itself.
        assertEquals(2, list.getAdapter().getCount());
        favorites.searchView.setQuery("", false);
        settle();

        // Before the refresh, manga 1 (row 3) shows no new-chapter badge.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.item_count).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        settle();
        View badge = list.getAdapter().getView(3, null, list).findViewById(R.id.item_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The refresh finds the two deleted chapters again, so the badge shows 2.
        assertEquals("2", ((TextView) badge).getText().toString());

        // Row 1 is manga 11; its info screen opens for source 3 on the chapters tab.
        tap(list, 1);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(11, info.getIntExtra("manga_id", 0));
        assertEquals(3, info.getIntExtra("source_id", 0));
        assertEquals("chapters", info.getStringExtra("current_tab"));
    }

    @Test
    public void editFavouritesDeletesTheCheckedAndTheListRefreshes() throws Exception {
        addFavorites();
        MangaRockMainActivity activity = openSection(3);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Robolectric only records the start, so the editor is built by hand from the same intent.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditFavoriteActivity.class.getName(), edit.getComponent().getClassName());
        EditFavoriteActivity editor = Robolectric.buildActivity(EditFavoriteActivity.class, edit).setup().get();
        settle();
        EditFavoriteFragment fragment = (EditFavoriteFragment) content(editor, R.id.frag_edit_favorite);
        ListView list = list(fragment);
        TristateCheckBox checkAll = (TristateCheckBox) editor.findViewById(R.id.checkAll);
        View delete = editor.findViewById(R.id.actionBtn);
        // With nothing checked the delete button is disabled.
        assertFalse(delete.isEnabled());

        tap(list, 1);
        // One row checked puts the check-all box in state 2. Clicking it moves it to 0, and
        // clicking again to 1, which goes with all three selected.
        assertEquals(2, checkAll.getTristate());
        checkAll.performClick();
        assertEquals(0, checkAll.getTristate());
        checkAll.performClick();
        assertEquals(1, checkAll.getTristate());
        assertEquals("3 selected", ((TextView) editor.findViewById(R.id.selectedText)).getText().toString());
        // Unchecking row 1 again leaves the other two checked for deletion.
        tap(list, 1);
        delete.performClick();
        settle();
        // After deleting, the editor finishes with RESULT_OK.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // The editor's result is handed back to the main screen, which reloads the favourites.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        settle();
        ListView favorites = list(content(activity, android.R.id.content));
        // Only manga 11 and its source header remain: 2 rows.
        assertEquals(2, favorites.getAdapter().getCount());
        assertEquals(ServiceAccessors.getCacheManager().getMangaById(11).getName(), text(favorites, 1, R.id.item_title));
    }

    @Test
    public void recentShowsTheHistoryAndATapOpensTheReaderAtTheSavedPage() throws Exception {
        addRecent();
        ActivityController<MangaRockMainActivity> controller = main(5);
        MangaRecentFragment recent = (MangaRecentFragment) content(controller.get(), android.R.id.content);
        ListView list = list(recent);
        // getRecentManga looks the history entry up by manga id.
        RecentManga first = ServiceAccessors.getCacheManager().getRecentManga(1);
        assertEquals("2 manga read", ((TextView) recent.getView().findViewById(R.id.count)).getText().toString());
        assertEquals(first.getMangaName(), text(list, 1, R.id.item_title));
        assertEquals(first.getChapName(), text(list, 1, R.id.item_subtitle));
        // The progress was saved moments earlier, so its age reads as under a minute.
        assertEquals("less than a minute ago", text(list, 1, R.id.item_subtitle2));

        recent.searchView.setQuery(first.getMangaName(), false);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        recent.searchView.setQuery("", false);
        settle();

        // Row 1 is manga 1, read before manga 11.
        tap(list, 1);
        settle();
        Intent reader = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.zalsavel.mangarock.android.viewer.app.PhotoViewer", reader.getComponent().getClassName());
        ReaderInfo info = (ReaderInfo) reader.getSerializableExtra("reader_info");
        assertEquals(first.getChapId(), info.getChapterId());
        // The reader opens on the first chapter at page 5, the page saved by addRecent.
        assertEquals(5, info.getPage());
        // Back from the reader, the history reloads with the tapped manga read last.
        controller.pause().resume();
        settle();
        assertEquals(first.getMangaName(), text(list, 0, R.id.item_title));
    }

    @Test
    public void editRecentDeletesTheCheckedEntries() throws Exception {
        addRecent();
        MangaRockMainActivity activity = openSection(5);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditRecentActivity.class.getName(), edit.getComponent().getClassName());
        EditRecentActivity editor = Robolectric.buildActivity(EditRecentActivity.class, edit).setup().get();
        settle();
        ListView list = list(content(editor, R.id.frag_edit_recent));
        View delete = editor.findViewById(R.id.actionBtn);
        assertFalse(delete.isEnabled());

        // Checking manga 1's row alone gives the partial state 2 and enables delete.
        tap(list, 1);
        assertEquals(2, ((TristateCheckBox) editor.findViewById(R.id.checkAll)).getTristate());
        assertTrue(delete.isEnabled());
        delete.performClick();
        settle();
        assertTrue(editor.isFinishing());
        // The deleted entry is gone while manga 11's entry remains.
        assertEquals(null, ServiceAccessors.getCacheManager().getRecentManga(1));
        assertEquals(11, ServiceAccessors.getCacheManager().getRecentManga(11).getMangaId());
    }
}

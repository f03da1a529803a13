/*
 * Robolectric tests of the main screen's All manga list and its filter. openSection fixes the
 * country and the chosen sources and builds MangaRockMainActivity at the section given, and
 * fragment finds the list fragment in it; MangaLatestFragmentTest reuses both helpers. The tests
 * drive searches, the footer's cross-source search, item taps, the filter's sort, category and
 * source choices and Back, then check adapter counts, sections and the intents started. One test
 * stops the server before switching source, so the fetch fails and the retry dialog brings the
 * list back once the server runs again.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.MRCrossSearchActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;
import unnamed.AppPreferences;
import unnamed.BrowseTestSupport;
import unnamed.ServiceAccessors;
import unnamed.WithStandInServer;

/**
 * The All manga section (1) of the main screen, with its filter, on the stand-in server's sources
 * 4 (manga 1-10, 5 blocked in the US, 8 removed) and 3 (manga 11-18).
 */
@RunWith(RobolectricTestRunner.class)
public class MangaListFragmentTest extends WithStandInServer {

    @After
    public void reset() throws Exception {
        // Runs after every test so the next one starts without this one's preferences and chosen
        // sources.
        BrowseTestSupport.reset();
    }

    /** The user's sources as the first run leaves them: 4 and 3 chosen, 4 current, US. */
    static MangaRockMainActivity openSection(int section) throws Exception {
        // With the country set to US, source 4 shows 8 of its 10 manga: manga 5, blocked in the
        // US, and the removed manga 8 are left out.
        AppPreferences.setAppCountry("US");
        BrowseTestSupport.chooseSources(4, 3);
        // The initial-tab extra picks the main screen's section.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaRockMainActivity.class)
                .putExtra("initial-tab", section);
        // setup drives the activity through creation, start, resume and visibility; settle then
        // lets the catalogue load.
        MangaRockMainActivity activity = Robolectric.buildActivity(MangaRockMainActivity.class, intent).setup().get();
        BrowseTestSupport.settle();
        return activity;
    }

    /**
     * Returns the first attached fragment of the type, or null if there is none, so a missing
     * fragment shows up as a NullPointerException at its first use.
     */
    static <T extends Fragment> T fragment(MangaRockMainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void catalogueIsFetchedIndexedSearchedAndOpensInfo() throws Exception {
        MangaRockMainActivity activity = openSection(1);
        MangaListFragment list = fragment(activity, MangaListFragment.class);
        assertEquals(8, list.adapter.getCount());
        assertEquals("Harbor Scans: 8 manga", list.countView.getText().toString());
        assertTrue(list.adapter.getSections().length > 0);

        // Setting the query without submitting it still filters the list once settled: "tide"
        // leaves one manga.
        list.searchView.setQuery("tide", false);
        BrowseTestSupport.settle();
        assertEquals(1, list.adapter.getCount());
        assertTrue(list.continueSearchButton.isEnabled());
        // The footer button opens the cross-source search and passes the typed words on unchanged.
        list.continueSearchButton.performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRCrossSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("tide", search.getStringExtra("search-across-sources-keywords"));
        // A tap on the footer banner beside its button opens nothing.
        list.listView.performItemClick(list.footerBanner, list.adapter.getCount(), 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Row 0 of the unfiltered list is manga 1.
        list.listView.performItemClick(null, 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(MangaInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(1, info.getIntExtra("manga_id", 0));

        // Two letters are too few to search other sources; no match leaves an empty list.
        list.queryData("ti");
        BrowseTestSupport.settle();
        assertFalse(list.continueSearchButton.isEnabled());
        assertEquals(View.VISIBLE, list.notEnoughKeywordsView.getVisibility());
        list.queryData("zzz");
        BrowseTestSupport.settle();
        assertEquals(0, list.adapter.getCount());
        // An empty search box shows the whole catalogue again, without the footer.
        list.queryData(null);
        BrowseTestSupport.settle();
        // 8 rows: the whole catalogue comes back.
        assertEquals(8, list.adapter.getCount());
        assertEquals(0, list.listView.getFooterViewsCount());

        // Back applies the open filter (by name, Comedy) and closes it.
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        BrowseTestSupport.settle();
        // The filter's view made anew (detached and attached again) is filled again.
        activity.getSupportFragmentManager().beginTransaction().detach(list.filterFragment)
                .attach(list.filterFragment).commit();
        BrowseTestSupport.settle();
        View filter = list.filterFragment.getView();
        ((RadioGroup) filter.findViewById(R.id.sort_by_radiogroup)).check(R.id.sort_by_name);
        ((CompoundButton) ((ViewGroup) filter.findViewById(R.id.categories_grid)).getChildAt(1)).setChecked(true);
        BrowseTestSupport.pressBack(activity);
        BrowseTestSupport.settle();
        assertFalse(list.filterFragment.isVisible());
        // Tea for Ghosts alone: no "#" section before the letters.
        assertArrayEquals(new Object[] {"T"}, list.adapter.getSections());
        // The first Back was spent closing the filter, so the activity is still open.
        assertFalse(activity.isFinishing());
        // With the filter closed, Back goes on as the activity's: it pops the loading overlay's
        // back-stack entry, then leaves.
        BrowseTestSupport.pressBack(activity);
        BrowseTestSupport.pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterChangesTheSourceQueuesItsSyncAndAFailedFetchOffersRetry() throws Exception {
        // Unlike the first test, this one ends on the source picked in the filter.
        MangaRockMainActivity activity = openSection(1);
        MangaListFragment list = fragment(activity, MangaListFragment.class);
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        BrowseTestSupport.settle();
        RadioGroup sources = (RadioGroup) list.filterFragment.getView().findViewById(R.id.sources_radiogroup);
        // One radio button for each chosen source, 4 and 3.
        assertEquals(2, sources.getChildCount());
        // The server is stopped before the source changes, so the catalogue fetch for source 3
        // fails.
        StandInServer.stop();
        for (int i = 0; i < sources.getChildCount(); i++) {
            // Each button's tag is its MangaSource, so the button for source 3 is found by id, not
            // by position.
            if (((MangaSource) sources.getChildAt(i).getTag()).getId() == 3) {
                sources.check(sources.getChildAt(i).getId());
            }
        }
        // Closing the filter applies the choice: the source preference becomes 3 and a manga sync
        // is queued even though the fetch failed.
        shadowOf(activity).clickMenuItem(R.id.action_close_filter);
        BrowseTestSupport.settle();
        assertFalse(list.filterFragment.isVisible());
        assertEquals(3, AppPreferences.getMangaSource());
        assertTrue(ServiceAccessors.getTaskScheduler().hasSyncMangasTask());
        assertTrue(list.retryDialog.isShowing());

        // Restarted on the same port 8089 that the tests' other URLs use, so the retry can reach
        // it.
        StandInServer.start(8089);
        // The dialog's positive button retries the fetch; source 3 then lists its 8 manga, 11 to
        // 18.
        activity.findViewById(R.id.basealert_positive).performClick();
        BrowseTestSupport.settle();
        assertEquals(8, list.adapter.getCount());
        assertEquals("Paper Lantern: 8 manga", list.countView.getText().toString());
    }
}

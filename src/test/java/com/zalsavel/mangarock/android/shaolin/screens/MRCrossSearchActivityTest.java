/*
 * Checks MRCrossSearchActivity when it is opened with keywords and with source 4 as the local
 * source. It covers grouping the results by source, filtering them live through the search view,
 * the minimum query length, the not-found state, and a result found only in the local source.
 * Every query change is followed by BrowseTestSupport.settle, so searches and filters finish
 * before the checks, and BrowseTestSupport.reset runs after each test.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.listview.MRExpandableListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppPreferences;
import unnamed.BrowseTestSupport;
import unnamed.WithStandInServer;

/**
 * Search across the user's sources 4 and 3, as the All manga list's footer opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class MRCrossSearchActivityTest extends WithStandInServer {

    @After
    public void reset() throws Exception {
        BrowseTestSupport.reset();
    }

    @Test
    public void resultsAreGroupedBySourceFilteredLiveAndOpenTheTappedManga() throws Exception {
        AppPreferences.setAppCountry("US");
        // Sources 4 and 3 become the user's chosen sources, which the search covers.
        BrowseTestSupport.chooseSources(4, 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MRCrossSearchActivity.class)
                .putExtra("search-across-sources-keywords", "mori").putExtra("search-across-sources-localsourceid", 4);
        MRCrossSearchActivity activity = Robolectric.buildActivity(MRCrossSearchActivity.class, intent).setup().get();
        BrowseTestSupport.settle();
        MRExpandableListView list = (MRExpandableListView) activity.findViewById(R.id.elvMangas);
        ExpandableListAdapter results = list.getExpandableListAdapter();
        // Two groups, one per source, and each holds two manga matching "mori".
        assertEquals(2, results.getGroupCount());
        assertEquals(2, results.getChildrenCount(0));
        assertEquals(2, results.getChildrenCount(1));
        // With results from both sources the section index is shown; compare the single
        // local-source result at the end, where it is hidden.
        assertEquals(View.VISIBLE, activity.sectionView.getVisibility());

        // The filter leaves Copper Wings (manga 12 of source 3) alone, as the first row.
        activity.searchView.setQuery("wings", false);
        // setQuery with submit false filters the results already shown, while the later calls with
        // true run new searches.
        BrowseTestSupport.settle();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // Position 1 is the first child row, after group 0's header at position 0.
        list.performItemClick(null, 1, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(12, info.getIntExtra("manga_id", 0));
        assertEquals(3, info.getIntExtra("source_id", 0));
        // An emptied search box shows every result again.
        activity.searchView.setQuery("", false);
        BrowseTestSupport.settle();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());

        // Under three characters no search runs, and no loading view is left showing.
        activity.searchView.setQuery("mo", true);
        BrowseTestSupport.settle();
        // The loading view must be gone even though no search ran.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());

        // "zzzz" matches nothing in either source.
        activity.searchView.setQuery("zzzz", true);
        BrowseTestSupport.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // Found nowhere: the not-found text instead of the list.
        assertEquals(View.VISIBLE, activity.noResultText.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Found in the local source alone: its group and the footer, with no section index.
        activity.searchView.setQuery("tide", true);
        BrowseTestSupport.settle();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        // The footer row stays even when only one group is listed.
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(View.GONE, activity.sectionView.getVisibility());
    }
}

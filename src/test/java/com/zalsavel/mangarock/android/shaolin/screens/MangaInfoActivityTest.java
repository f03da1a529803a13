/*
 * Drives MangaInfoActivity under Robolectric for one stored manga through its whole detail-screen
 * flow in a single test: title and author, a summary fragment whose view is rebuilt, the chapter
 * list, the favourite toggle, opening the reader and opening the download screen. Each user action
 * is followed by BrowseTestSupport.settle so background work posts its result before the
 * assertions read the UI or the cache. The steps share one activity and one database, so they must
 * run in this order; the favourite check, for instance, relies on the second click undoing the
 * first.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaSummaryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BrowseTestSupport;
import unnamed.OrmliteMangaCache;
import unnamed.ReaderInfo;
import unnamed.ServiceAccessors;
import unnamed.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class MangaInfoActivityTest extends WithStandInServer {

    @After
    public void reset() throws Exception {
        BrowseTestSupport.reset();
    }

    @Test
    public void storedMangaShowsItsChaptersTogglesFavouriteAndOpensTheReader() throws Exception {
        // The catalogue stores manga 1 without chapters; the server then has nothing newer.
        ServiceAccessors.getCacheManager().getMangasBySource(ServiceAccessors.getSourceService().getSourceById(4), "US");
        // The intent names manga 1 on source 4, the same source the catalogue call above used, and
        // asks for the chapters tab to be shown first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaInfoActivity.class)
                .putExtra("manga_id", 1).putExtra("source_id", 4).putExtra("current_tab", "chapters");
        MangaInfoActivity activity = Robolectric.buildActivity(MangaInfoActivity.class, intent).setup().get();
        BrowseTestSupport.settle();

        // The title lives in the action bar's custom view, not in the activity layout, so it is
        // looked up there.
        assertEquals("Iron Tide", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
        assertEquals("Kaito Mori", ((TextView) activity.findViewById(R.id.author)).getText().toString());
        // The summary's view made anew (detached and attached again, as a pager does with a far
        // page) is filled again.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MangaSummaryFragment) {
                // Detaching and attaching in one transaction destroys the fragment's view and
                // builds a new one, so the second author check below passes only if the rebuilt
                // view is filled again.
                activity.getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
            }
        }
        BrowseTestSupport.settle();
        assertEquals("Kaito Mori", ((TextView) activity.findViewById(R.id.author)).getText().toString());
        ListView chapters = (ListView) activity.findViewById(R.id.listView);
        assertEquals(5, chapters.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        BrowseTestSupport.settle();
        // Two clicks on the same item: the first must store a Favorite row for manga 1 and the
        // second must remove it, so the toggle is checked in both directions.
        assertNotNull(OrmliteMangaCache.getInstance(null).queryById(1, Favorite.class));
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        BrowseTestSupport.settle();
        assertNull(OrmliteMangaCache.getInstance(null).queryById(1, Favorite.class));

        // Position 1 in the list is expected to open chapter 104 on source 4; the row view is
        // passed as null and only the position is given.
        chapters.performItemClick(null, 1, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zalsavel.mangarock.android.viewer.app.PhotoViewer", reader.getComponent().getClassName());
        ReaderInfo info = (ReaderInfo) reader.getSerializableExtra("reader_info");
        assertEquals(104, info.getChapterId());
        assertEquals(Integer.valueOf(4), info.getPrimarySource());
        // Settle again before reading the recent entry, since it is checked only after the reader
        // intent has been started.
        BrowseTestSupport.settle();
        assertEquals(104, ServiceAccessors.getCacheManager().getRecentManga(1).getChapId());

        shadowOf(activity).clickMenuItem(R.id.action_download_chapters);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zalsavel.mangarock.android.shaolin.screens.DownloadChaptersActivity", download.getComponent().getClassName());
        assertEquals("Iron Tide", download.getStringExtra("manga_name"));
    }
}

/*
 * Robolectric test of the main screen's Latest updates list. It opens section 2 with the helpers
 * from MangaListFragmentTest, then checks the number of rows, the count stored in AppPreferences,
 * the age shown for the newest update, the intent a tap starts and the empty result of a query
 * with no match.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppPreferences;
import unnamed.BrowseTestSupport;
import unnamed.HumanDate;
import unnamed.WithStandInServer;

/**
 * The Latest updates section (2) of the main screen on source 4's updates.
 */
@RunWith(RobolectricTestRunner.class)
public class MangaLatestFragmentTest extends WithStandInServer {

    @After
    public void reset() throws Exception {
        // Runs after every test so the next one starts without this one's preferences and data.
        BrowseTestSupport.reset();
    }

    @Test
    public void updatesShowTheirAgeAndCountAndOpenInfo() throws Exception {
        // openSection also sets the country to US and chooses sources 4 and 3 before the activity
        // is built.
        MangaRockMainActivity activity = MangaListFragmentTest.openSection(2);
        MangaLatestFragment latest = MangaListFragmentTest.fragment(activity, MangaLatestFragment.class);
        ListView list = (ListView) latest.getView().findViewById(R.id.listView);
        BrowseTestSupport.settle();
        assertEquals(3, list.getAdapter().getCount());
        // The number of updates shown is also stored in the preferences, and it must match the 3
        // rows.
        assertEquals(3, AppPreferences.getNumberOfLatestUpdates());
        TextView age = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_subtitle);
        // The newest update (manga 1) came out at 1796731200 s; its age is the time since then.
        assertEquals(HumanDate.format(activity, System.currentTimeMillis() / 1000 - 1796731200L), age.getText().toString());

        list.performItemClick(null, 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        // A tap on the first row starts a screen whose intent carries downloaded_mode 1.
        assertEquals(1, info.getIntExtra("downloaded_mode", 0));

        // "zzz" matches no update, so the adapter is left with no rows.
        latest.queryData("zzz");
        BrowseTestSupport.settle();
        assertEquals(0, list.getAdapter().getCount());
    }
}

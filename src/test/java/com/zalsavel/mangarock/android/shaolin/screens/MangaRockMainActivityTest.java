/*
 * Checks MangaRockMainActivity's side menu and section switching in one Robolectric test. Opening
 * with the reveal flag shows the menu, choosing the last entry closes it and moves the selection,
 * selectMenuItem swaps the content fragment, and startPurchaseFlow launches MangaBaiActivity. The
 * steps share one activity, so the selection assertions depend on the earlier clicks.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.slidingmenu.lib.SlidingMenu;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.MRCloudLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.SideMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MangaRockMainActivityTest {

    @Test
    public void sideMenuOpensOnRequestAndChoosingASectionClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaRockMainActivity.class)
                .putExtra("reveal-side-menu", true).putExtra("initial-tab", 4);
        MangaRockMainActivity activity = Robolectric.buildActivity(MangaRockMainActivity.class, intent).setup().get();
        SlidingMenu menu = activity.slidingDelegate.getSlidingMenu();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(menu.isMenuShowing());
        // Initial tab 4 is expected to mark the adapter item at position 5 as selected, so section
        // ids and list positions are not the same numbers.
        assertTrue(((SideMenuItem) list.getAdapter().getItem(5)).isSelected());
        // Headers are not choosable; the entries are, with their section ids.
        assertFalse(list.getAdapter().isEnabled(0));

        // The last adapter position is taken as the settings entry; its id is then asserted to be
        // 7.
        int settings = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(settings), settings, 0);
        assertFalse(menu.isMenuShowing());
        assertEquals(7, ((SideMenuItem) list.getAdapter().getItem(settings)).getId());
        assertTrue(((SideMenuItem) list.getAdapter().getItem(settings)).isSelected());
        assertFalse(((SideMenuItem) list.getAdapter().getItem(5)).isSelected());

        activity.selectMenuItem(10);
        // The fragment change is posted to the main looper, so the looper is idled before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof MRCloudLoginFragment);

        activity.startPurchaseFlow();
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals(MangaBaiActivity.class.getName(), purchase.getComponent().getClassName());
        // Building the purchase activity from the captured intent checks that it starts with those
        // extras without throwing.
        Robolectric.buildActivity(MangaBaiActivity.class, purchase).setup();
    }
}

/*
 * Extends the tab pager screen with a left side menu built directly from SlidingMenu and attached
 * to the window, opened from the action-bar home icon. onSaveInstanceState records whether the
 * menu is showing under "side_menu_showing" before the base class saves its tab state, and
 * onCreate reopens the menu with showMenu(false) when that flag was true. The back key closes an
 * open menu before doing anything else.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.SideMenuFragment;
import com.slidingmenu.lib.SlidingMenu;

public abstract class BaseMRTabPagerSlidingActivity extends BaseMRTabPagerActivity
        implements SlidingMenu.OnOpenListener {
    private SlidingMenu slidingMenu;
    private SideMenuFragment sideMenuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate builds the pager and tabs first; the menu is attached to them afterwards.
        super.onCreate(savedInstanceState);

        // Get action bar to show icon, enable going back to HomeScreen
        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.ic_menu_handle_draw);

        // Setup slide menu to appear on left side
        slidingMenu = new SlidingMenu(this);

        slidingMenu.setOnOpenListener(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // Only a drag from the screen edge margin opens the menu, so swipes elsewhere reach the
        // ViewPager.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setMaxWidthRes(R.dimen.slidingmenu_max_width);
        slidingMenu.setFadeDegree(0.35f);
        // SLIDING_WINDOW slides the whole window, action bar included, rather than the content
        // view alone.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.sidemenu_main);
        sideMenuFragment = null;

        if (savedInstanceState != null) {
            boolean showingSideMenu = savedInstanceState.getBoolean("side_menu_showing", false);
            if (showingSideMenu) {
                // Restores the menu state saved by onSaveInstanceState, passing false to showMenu.
                openSideMenu(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // back button closes the side menu first

        if (slidingMenu.isMenuShowing()) {
            closeSideMenu(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super saves the tab state; onCreate reads this key back on recreation.
        outState.putBoolean("side_menu_showing", slidingMenu.isMenuShowing());
        super.onSaveInstanceState(outState);
    }

    //Handle the home button clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the home case reports handled without setting it.
        boolean handled = true;

        switch (item.getItemId()) {
            // This is called when the Home (Up) button is pressed in the action bar.
            case android.R.id.home:
                // The home icon only opens the menu; closing is left to back, a drag or
                // closeSideMenu.
                this.openSideMenu(true);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public void closeSideMenu(boolean expand) {
        // Both helpers check the current state first, so a call when the menu is already in the
        // target state does nothing.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(expand);
        }
    }

    public void openSideMenu(boolean expand) {
        if (!slidingMenu.isMenuShowing()) {
            slidingMenu.showMenu(expand);
        }
    }
}

/*
 * Loads the side-menu layout, registers this activity as the menu's section listener, then selects
 * the starting section through the menu. onSectionSelected turns an id into a fragment, swaps it
 * into the content, starts its data load if it needs one, and closes the menu. The fragment
 * currently shown gets the first chance to handle Back.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.BaseMRDataFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.BaseMRFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.DownloadedFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.DownloadingFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MRCloudLoginFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MainSettingsFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaBaiFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaFavoriteFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaLatestFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaListFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaRecentFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.SideMenuFragment;

/**
 * The main screen: the side menu lists the sections, and the chosen section's fragment fills the
 * content. Push messages open it with "initial-tab" (a section id) or "reveal-side-menu".
 */
public class MangaRockMainActivity extends BaseMRSlidingActivity implements SideMenuFragment.SectionSelectedListener {

    private SideMenuFragment sideMenuFragment;
    private Fragment sectionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        getActionBar().setIcon(R.drawable.ic_menu_handle_draw);
        setBehindContentViewRes(R.layout.sidemenu_main);
        sideMenuFragment = (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.frag_side_menu);
        sideMenuFragment.setSectionSelectedListener(this);

        Intent intent = getIntent();
        // Selection goes through the side menu, as a tap would. Without the extra, section 1 is
        // shown.
        selectMenuItem(intent.getIntExtra("initial-tab", 1));
        if (intent.getBooleanExtra("reveal-side-menu", false)) {
            showMenu();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only on creation.
        sideMenuFragment.refreshItemStates();
    }

    /**
     * Shows the section with this id, as a tap on its side-menu item does.
     */
    public void selectMenuItem(int sectionId) {
        sideMenuFragment.selectItem(sectionId);
    }

    @Override
    public void onSectionSelected(int sectionId) {
        Fragment fragment = createSectionFragment(sectionId);
        if (fragment != null) {
            // Kept so onBackPressed can offer Back to it.
            sectionFragment = fragment;
            replaceFragment(fragment);
            if (fragment instanceof BaseMRDataFragment) {
                // A data section loads once its view is in place.
                getSupportFragmentManager().executePendingTransactions();
                ((BaseMRDataFragment) fragment).loadData();
            }
        }
        // Runs even when the id had no fragment, so the menu closes in every case.
        hideMenu();
    }

    /**
     * Back reaches the activity once an open side menu is closed (onKeyUp). The shown section
     * handles it first, as the list closes its filter; otherwise the activity goes back.
     */
    @Override
    public void onBackPressed() {
        // A section that is not a BaseMRFragment, or one whose onBackPressed returns false, leaves
        // Back to the activity.
        if (!(sectionFragment instanceof BaseMRFragment) || !((BaseMRFragment) sectionFragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The fragment of each section: 1 all manga, 2 latest updates, 3 favourites, 4 downloads,
     * 5 recent, 7 settings, 8 purchase, 9 download queue, 10 cloud. A section whose fragment is not
     * in the build gives null and leaves the content as it is.
     */
    Fragment createSectionFragment(int sectionId) {
        // Id 6 has no case and falls through to null, like any unknown id.
        switch (sectionId) {
            case 1:
                return MangaListFragment.newInstance();
            case 2:
                return MangaLatestFragment.newInstance();
            case 3:
                return MangaFavoriteFragment.newInstance();
            case 4:
                return DownloadedFragment.newInstance();
            case 5:
                return MangaRecentFragment.newInstance();
            case 7:
                return MainSettingsFragment.newInstance();
            case 8:
                return MangaBaiFragment.newInstance();
            case 9:
                return DownloadingFragment.newInstance();
            case 10:
                return MRCloudLoginFragment.newInstance();
            default:
                return null;
        }
    }

    public void startPurchaseFlow() {
        // Opens purchase as a separate activity, not as section 8 inside the main screen.
        startActivity(new Intent(this, MangaBaiActivity.class));
    }
}

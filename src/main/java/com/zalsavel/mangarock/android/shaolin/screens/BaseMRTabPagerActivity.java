/*
 * Builds a screen whose action-bar tabs and ViewPager stay in step, with a bottom bar frame under
 * the pager. onCreate inflates the layout, switches the action bar to tab navigation, creates a
 * TabPagerAdapter bound to the pager, then calls the subclass's setupTabs, which adds the tabs
 * through addTab. The adapter keeps TabInfo objects and fragments in two lists in insertion order
 * plus a tag-to-index map, so a tab's position, fragment and tag share one index.
 * onSaveInstanceState writes the selected index, the tag list and each attached fragment keyed by
 * its tag, and addTab reads those fragments back after recreation.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.zalsavel.mangarock.android.shaolin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseMRTabPagerActivity extends BaseMRFragmentActivity {
    private ViewPager viewPager;
    private FrameLayout bottomBar;
    private TabPagerAdapter tabAdapter;
    private final String tabKey = "tab";
    private final String tabInfoKey = "tab_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_tab_pager_content_view);
        // Both views come from base_tab_pager_content_view, so setContentView has to run before
        // these lookups.
        viewPager = (ViewPager) findViewById(R.id.pager);
        bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        resetTabs();
        // Built before setupTabs because addTab returns false and adds nothing while tabAdapter is
        // null.
        tabAdapter = new TabPagerAdapter(this, viewPager);
        setupTabs(savedInstanceState);

        // try to restore saved tab state
        if (savedInstanceState != null) {
            // Runs after setupTabs so the tabs exist; selecting the tab fires onTabSelected, which
            // moves the pager to the same index. A missing key selects the first tab, index 0.
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt(tabKey, 0));
        }
    }

    /**
     * Subclasses add their tabs here with addTab, passing savedInstanceState along so restored
     * fragments are reused.
     */
    public abstract void setupTabs(Bundle savedInstanceState);

    public void selectTab(String tabTag) {
        // An unknown tag yields null from the map and leaves the pager where it is; a known one
        // moves the pager, and onPageSelected then selects the matching action-bar tab.
        Integer tabIndex = tabAdapter.getTabIndex(tabTag);
        if (tabIndex != null) {
            viewPager.setCurrentItem(tabIndex);
        }
    }

    public void setBottomBar(View bottomBarView) {
        // addView appends, so each call adds another child to the frame.
        bottomBar.addView(bottomBarView);
    }

    public void setBottomBarVisible(boolean visible) {
        // GONE also takes the bar out of the layout, not just out of sight.
        bottomBar.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty hook called from the adapter's onPageScrolled on each scroll step; subclasses override
     * it to follow page movement.
     */
    public void onTabPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Null before the adapter exists or for an index outside 0 to count minus 1.
     */
    protected Fragment getTabFragment(int index) {
        if (tabAdapter != null) {
            return tabAdapter.getItem(index);
        }
        return null;
    }

    /**
     * Returns false before the adapter exists; otherwise registers the tab with a new or restored
     * fragment and returns true.
     */
    public boolean addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String tabTag, Bundle savedInstanceState) {
        //add tab's fragment
        if (tabAdapter != null) {
            Fragment tabFragment;
            if (savedInstanceState == null || !savedInstanceState.containsKey(tabTag)) {
                // A fresh fragment is built on first create, and for a tab whose page was never
                // shown. After recreation, the fragment saved under tabTag is fetched instead, so
                // tags must be stable across recreation.
                tabFragment = Fragment.instantiate(BaseMRTabPagerActivity.this, clss.getName(), args);
            } else {
                // Fetches the fragment that onSaveInstanceState stored under this same tag.
                tabFragment = getSupportFragmentManager().getFragment(savedInstanceState, tabTag);
            }
            tabAdapter.addTab(tab, clss, args, tabTag, tabFragment);
            return true;
        }
        return false;
    }

    /**
     * Empties the adapter's tab and fragment lists; does nothing while no adapter exists.
     */
    protected void resetTabs() {
        if (tabAdapter != null) {
            tabAdapter.clearTabs();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Store selected tab in order to restore it correctly later
        outState.putInt(tabKey, getActionBar().getSelectedNavigationIndex());

        // grab tab data
        List<Fragment> fragments = tabAdapter.getFragments();
        // Tags come out in the same order as the fragment list, so index i in both belongs to the
        // same tab.
        ArrayList<String> tabTags = tabAdapter.getTabTags();

        // store tab info
        outState.putStringArrayList(tabInfoKey, tabTags);

        // store tab fragments
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                Fragment f = fragments.get(i);
                // Each fragment is saved under its tab tag, the key addTab reads it back with. A
                // page the pager never showed is in no manager and is left out.
                if (f.getActivity() != null) {
                    getSupportFragmentManager().putFragment(outState, tabTags.get(i), f);
                }
            }
        }
    }

    /**
     * Serves the pager its pages and listens to both tab clicks and page changes: a tab click
     * moves the pager and a swipe selects the tab, keeping the two in step.
     */
    public static class TabPagerAdapter
            extends FragmentPagerAdapter
            implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        private final Context activity;
        private final ActionBar actionBar;
        private final ViewPager viewPager;
        private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        /**
         * Maps each tag to its insertion index; a repeated tag overwrites the earlier entry, so
         * getTabIndex returns the last tab added under that tag.
         */
        private Map<String, Integer> tabIndexByTag;
        /**
         * Next index to hand out, incremented once per addTab call.
         */
        private int tabCount;


        public TabPagerAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            this.activity = activity;
            actionBar = activity.getActionBar();
            viewPager = pager;
            // The adapter binds itself to the pager on construction, so callers only create it.
            viewPager.setAdapter(this);
            viewPager.setOnPageChangeListener(this);
            tabIndexByTag = new HashMap<String, Integer>();
            tabCount = 0;
        }

        /**
         * tabs, fragments and the map all grow together here, so tab N, TabInfo N, fragment N and
         * mapped index N refer to one tab.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String tag, Fragment frag) {
            TabInfo info = new TabInfo(clss, args, tag);
            // The TabInfo object becomes the tab's tag, which onTabSelected compares by identity
            // to find the tab's position.
            tab.setTag(info);
            tab.setTabListener(this);
            tabs.add(info);
            actionBar.addTab(tab);
            fragments.add(frag);
            tabIndexByTag.put(tag, tabCount);
            tabCount += 1;
            // Tells the pager that getCount changed so it can show the new page.
            notifyDataSetChanged();
        }

        public Integer getTabIndex(String tabTag) {
            return tabIndexByTag.get(tabTag);
        }

        /**
         * Hands out the adapter's own list, not a copy.
         */
        public List<Fragment> getFragments() {
            return fragments;
        }

        public ArrayList<String> getTabTags() {
            ArrayList<String> tags = new ArrayList<String>();
            for (TabInfo info : tabs) {
                tags.add(info.tabTag);
            }
            return tags;
        }

        @Override
        public int getCount() {
            // Page count follows tabs, while getItem reads fragments; addTab keeps the two the
            // same size.
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Out-of-range positions give null instead of an exception.
            if (position >= 0 && position < fragments.size()) {
                return fragments.get(position);
            }
            return null;
        }

        public void clearTabs() {
            tabs.clear();
            fragments.clear();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // forward the tab scrolling state to the activity
            BaseMRTabPagerActivity tabActivity = (BaseMRTabPagerActivity) activity;
            tabActivity.onTabPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the action bar on the swiped page; the onTabSelected this fires sets the pager
            // to the page it already shows.
            actionBar.setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object tag = tab.getTag();
            // Identity match against each TabInfo finds the index; clicking the third tab added
            // matches at i = 2 and moves the pager to page 2.
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i) == tag) {
                    viewPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Holds the class, args and tag passed to addTab; getTabTags reads the tag from it.
         */
        static final class TabInfo {
            private final Class<?> tabClass;
            private final Bundle tabArgs;
            private final String tabTag;

            TabInfo(Class<?> _class, Bundle _args, String _tag) {
                tabClass = _class;
                tabArgs = _args;
                tabTag = _tag;
            }
        }
    }
}

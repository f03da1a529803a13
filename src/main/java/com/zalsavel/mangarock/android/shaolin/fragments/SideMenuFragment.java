/*
 * Shows the app's side menu: a fixed list of section headers and selectable entries, built in
 * onCreateView and bound to the list view in onActivityCreated. Tapping an entry, or calling
 * selectItem directly, selects the entries with that id, tells the registered
 * SectionSelectedListener and redraws the list. Two entries carry badge counts read from
 * AppPreferences. refreshItemStates rereads those counts on demand and after configuration
 * changes.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.listview.MRListView;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.ItemListAdapter;
import unnamed.SideMenuAdapter;
import unnamed.SideMenuItem;

public class SideMenuFragment
    extends BaseMRFragment
    implements AdapterView.OnItemClickListener
{

    /**
     * Set by the host through setSectionSelectedListener; it may stay null, in which case a
     * selection only updates the list.
     */
    SectionSelectedListener         sectionListener;

    private MRListView              listView;
    private SideMenuAdapter         menuRenderer;
    /**
     * Ordered list holding both headers and selectable entries; list positions index straight into
     * it.
     */
    private ArrayList<SideMenuItem> menuItems;
    private ItemListAdapter<SideMenuItem> menuAdapter;
    /**
     * Kept as separate references so refreshItemStates can update their badges without searching
     * menuItems.
     */
    private SideMenuItem            latestUpdatesItem;
    private SideMenuItem            favoritesItem;
    private SideMenuItem            downloadsItem;
    private SideMenuItem removableItem;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created in onCreate so it exists before onActivityCreated hands it to the adapter.
        this.menuRenderer = new SideMenuAdapter();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.sidemenu_fragment, container, false);

        this.listView = (MRListView) view.findViewById(R.id.listView);

        // The items must exist before onActivityCreated, which wraps menuItems in the adapter.
        this.createMenuItems();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // listView and menuItems come from onCreateView, which runs before this method.
        this.menuAdapter = new ItemListAdapter<SideMenuItem>(getActivity(), this.menuItems);
        this.menuAdapter.setRenderer(this.menuRenderer);
        this.listView.setAdapter(this.menuAdapter);
        this.listView.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // ArrayList.remove leaves the list unchanged when the item is absent, so after the first
        // removal later resumes do nothing.
        if (removableItem != null) {
            this.menuItems.remove(removableItem);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rereads badge counts after a configuration change; nothing happens if the adapter is not
        // built yet.
        this.refreshItemStates();
    }


    // <editor-fold desc="UI Event Handlers">

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // List position and item id differ: position 10 is the Settings entry with id 7, because
        // headers take positions 0, 3 and 8.
        selectItem(this.menuItems.get(position).getId());
    }


    public void selectItem(int itemId)
    {
        if (this.menuItems == null)
            return;

        // Every item is cleared first, so afterwards only items whose id equals itemId are
        // selected.
        for (SideMenuItem item : this.menuItems)
        {
            item.setSelected(false);
            if (item.getId() == itemId)
                item.setSelected(true);
        }

        // The listener is called even when no item has that id.
        if (this.sectionListener != null)
            this.sectionListener.onSectionSelected(itemId);

        // The adapter is null until onActivityCreated, so calls made earlier only change item
        // state.
        if (this.menuAdapter != null)
            this.menuAdapter.notifyDataSetChanged();
    }


    /**
     * Update badge counts
     */
    public void refreshItemStates()
    {
        // menuAdapter is set only in onActivityCreated, after createMenuItems has assigned both
        // badge items, so a non-null adapter means both references are ready.
        if (this.menuAdapter != null)
        {
            this.latestUpdatesItem.setBadgeCount(AppPreferences.getNumberOfLatestUpdates());
            this.favoritesItem.setBadgeCount(AppPreferences.getNumberOfLatestFavorites());
            this.menuAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Builds the menu in display order. Headers pass zero icons, zero id and true as the sixth
     * argument. Selectable entries pass normal and selected drawables, a badge count and their id
     * (1, 2, 3, 4, 5, 10, 9, 7 in order), which onItemClick forwards to selectItem.
     */
    private void createMenuItems()
    {
        // <editor-fold desc="Menu Items">
        this.menuItems = new ArrayList<SideMenuItem>();
        
        //Browse Manga SECTION
        //--
        this.menuItems.add(new SideMenuItem(0, 0, 0, R.string.sidemenu_section_Browse_Manga, 0, true, 0));

        //--
        this.menuItems.add(new SideMenuItem(
            R.drawable.ic_all_manga_normal,
            R.drawable.ic_all_manga_selected, 
            0,
            R.string.sidemenu_section_Browse_Manga__All_Manga,
            0,
            false,
            1));

        //--
        this.latestUpdatesItem = new SideMenuItem(
                    R.drawable.ic_latest_updates_normal,
                    R.drawable.ic_latest_updates_selected, 
                    0,
                    R.string.sidemenu_section_Browse_Manga__Latest_Updates,
                    AppPreferences.getNumberOfLatestUpdates(),
                    false,
                    2);
        // Kept in latestUpdatesItem so refreshItemStates can refresh its badge; favoritesItem
        // below follows the same pattern.
        this.menuItems.add(this.latestUpdatesItem);
        //--
        //Browse Manga SECTION
        
        
        //My Manga SECTION
        //--
        this.menuItems.add(new SideMenuItem(0, 0, 0, R.string.sidemenu_section_My_Manga, 0, true, 0));
        //--
        this.favoritesItem = new SideMenuItem(
                R.drawable.ic_favorites_normal,
                R.drawable.ic_favorites_selected, 
                0,
                R.string.sidemenu_section_My_Manga__Favorites,
                AppPreferences.getNumberOfLatestFavorites(),
                false,
                3);
        this.menuItems.add(this.favoritesItem);
        //--
        this.downloadsItem = new SideMenuItem(
                R.drawable.ic_downloads_normal,
                R.drawable.ic_downloads_selected, 
                0,
                R.string.sidemenu_section_My_Manga__Downloads,
                0,
                false,
                4);
        // downloadsItem is stored too, but its badge starts at zero and refreshItemStates does not
        // update it.
        this.menuItems.add(this.downloadsItem);
        
        //--
        this.menuItems.add(new SideMenuItem(
                R.drawable.ic_recent_normal,
                R.drawable.ic_recent_selected, 
                0,
                R.string.sidemenu_section_My_Manga__Recent,
                0,
                false,
                5));
        
        
        //--
        this.menuItems.add(new SideMenuItem(
                R.drawable.ic_cloud_settings_normal,
                R.drawable.ic_cloud_settings_selected, 
                0,
                R.string.sidemenu_section_My_Manga__Manga_Rock_Cloud,
                0,
                false,
                10));//MR_CLOUD
        //My Manga SECTION
        
        //Manga Rock SECTION
        //--
        this.menuItems.add(new SideMenuItem(0, 0, 0, R.string.sidemenu_section_Manga_Rock, 0, true, 0));
        //---
        this.menuItems.add(new SideMenuItem(
                R.drawable.ic_downloading_anim,
                R.drawable.ic_downloading_selected, 
                0,
                R.string.sidemenu_section_My_Manga__Download_Queue,
                0,
                false,
                9)); //DOWNLOAD_QUEUE
        //--
        this.menuItems.add(new SideMenuItem(
                R.drawable.ic_settings_normal,
                R.drawable.ic_settings_selected, 
                0,
                R.string.sidemenu_section_Manga_Rock__Settings,
                0,
                false,
                7)); //SETTINGS
        //Manga Rock SECTION
        
        // </editor-fold>
    }

    // </editor-fold>


    // <editor-fold desc="Getter/Setters">

    public void setSectionSelectedListener(SectionSelectedListener listener)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        this.sectionListener = listener;
    }

    // </editor-fold>


    // <editor-fold desc="Inner Classes">

    public interface SectionSelectedListener
    {
        /**
         * Receives the id of the selected item, not its list position.
         */
        public void onSectionSelected(int sectionId);
    }

    // </editor-fold>
}

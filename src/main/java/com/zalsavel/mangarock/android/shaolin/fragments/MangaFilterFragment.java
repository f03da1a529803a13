/*
 * Builds a filter screen where the user picks one manga source, any of that source's categories, a
 * completion status and a sort order, and keeps each pick in a field that the host reads through
 * the getters. The host calls newInstance and may push sources and current picks through the
 * setters before the views exist; those setters only store values, and initViews later turns them
 * into checked radio buttons and checkboxes. Once initialized is true, each setter redraws its own
 * part of the screen. The radio and checkbox listeners write user changes back into the same
 * fields, and the close menu action is passed on to FilterCloseListener.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.MRCheckBox;
import com.zalsavel.mangarock.android.shaolin.controls.MRRadioButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.CollectionUtils;
import unnamed.SourceCategoryMap;

public class MangaFilterFragment extends BaseMRFragment {

    /**
     * Implemented by the host to learn that the close action in the options menu was chosen; it
     * receives no filter values, so the host reads them through the getters.
     */
    public interface FilterCloseListener {
        void onFilterClose();
    }

    // 0: catalog (all manga), 1: latest updates
    int filterMode;

    MangaSource selectedSource;
    // status: 0 all, 1 completed, 2 on going; sort: 0 rank, 1 name, 2 time
    int statusFilter, sortOrder;
    /**
     * Category ids as strings, matching the checkbox tags; it may be null until a setter or the
     * first checkbox change creates it, and it is the caller's own list when set through
     * setSelectedCategories.
     */
    List<String> selectedCategories;
    /**
     * Holds the reordered list built by reorderSources, not the list passed to setSources.
     */
    List<MangaSource> sources;

    View rootView;
    RadioGroup sourcesGroup;
    GridLayout categoriesGrid;
    RadioGroup statusGroup, sortGroup;
    /**
     * Orientation seen at the last category rebuild, compared in onConfigurationChanged to tell
     * whether the grid needs a new row count.
     */
    int orientation;
    FilterCloseListener closeListener;
    /**
     * False from onCreateView until initViews finishes; setters check it to choose between only
     * storing a value and also redrawing.
     */
    boolean initialized;

    CompoundButton.OnCheckedChangeListener categoryListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // The tag is the string id set in populateCategories, so adding and removing here
            // match entries by that string.
            String checkedCategoryId = (String) compoundButton.getTag();
            if (selectedCategories == null) selectedCategories = new ArrayList<String>();

            // remove drops only the first equal entry; restored checks add no duplicates because
            // populateCategories checks boxes before attaching this listener.
            if (isChecked) selectedCategories.add(checkedCategoryId);
            else selectedCategories.remove(checkedCategoryId);
        }
    };

    RadioGroup.OnCheckedChangeListener sourceListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // A cleared group reports no valid id, so no button is found and the null test skips
            // the update.
            RadioButton checkedButton = (RadioButton) radioGroup.findViewById(id);

            if (checkedButton != null) {
                // When this fires during initViews, initialized is still false, so
                // setSelectedSource keeps selectedCategories and restored picks survive; after
                // initialization it clears them because the ids belong to the previous source.
                setSelectedSource((MangaSource) checkedButton.getTag());
                populateCategories();
            }
        }
    };

    public static MangaFilterFragment newInstance(int filterMode) {
        MangaFilterFragment fragment = new MangaFilterFragment();
        // Mode values other than 0 or 1 leave statusFilter and sortOrder at 0 and, in
        // onCreateView, leave every container as the layout declares it.
        fragment.filterMode = filterMode;

        switch (filterMode) {
            case 0:
                fragment.statusFilter = 0;
                fragment.sortOrder = 0;
                break;
            case 1:
                fragment.statusFilter = 0;
                // Latest updates start sorted by time (2), the sort option that mode 1 makes
                // visible.
                fragment.sortOrder = 2;
                break;
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.manga_filter_fragment, container, false);

        // Needed for onCreateOptionsMenu to be called, which sets the title and adds the close
        // action.
        setHasOptionsMenu(true);

        this.rootView = rootView;
        // New views start empty, so onActivityCreated fills them again.
        initialized = false;
        sourcesGroup = (RadioGroup) this.rootView.findViewById(R.id.sources_radiogroup);
        categoriesGrid = (GridLayout) this.rootView.findViewById(R.id.categories_grid);
        statusGroup = (RadioGroup) this.rootView.findViewById(R.id.status_radiogroup);
        sortGroup = (RadioGroup) this.rootView.findViewById(R.id.sort_by_radiogroup);


        // Listeners are attached before initViews runs, so the checks made there pass through them
        // and write the same values back into the fields.
        sourcesGroup.setOnCheckedChangeListener(sourceListener);
        statusGroup.setOnCheckedChangeListener(statusListener);
        sortGroup.setOnCheckedChangeListener(sortListener);

        View categoriesContainer = this.rootView.findViewById(R.id.categories_container);
        View statusContainer = this.rootView.findViewById(R.id.status_container);
        View sortContainer = this.rootView.findViewById(R.id.sort_by_container);
        View sortByTime = this.rootView.findViewById(R.id.sort_by_time);


        switch (filterMode) {
            case 0:
                categoriesContainer.setVisibility(View.VISIBLE);
                // Catalog mode offers only rank and name as sort choices.
                sortByTime.setVisibility(View.GONE);

                categoriesContainer.setBackgroundResource(R.color.filter_alter_bg);
                statusContainer.setBackgroundResource(R.color.filter_main_bg);
                sortContainer.setBackgroundResource(R.color.filter_alter_bg);


                break;
            case 1:
                categoriesContainer.setVisibility(View.GONE);
                sortByTime.setVisibility(View.VISIBLE);

                statusContainer.setBackgroundResource(R.color.filter_alter_bg);
                sortContainer.setBackgroundResource(R.color.filter_main_bg);
                // With categories hidden, the two remaining containers and the root alternate
                // backgrounds instead.
                this.rootView.setBackgroundResource(R.color.filter_alter_bg);


                break;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews runs once per created view. Setters called before this only store their
        // values, and initViews then applies them to the views.
        if (!initialized) {
            initViews();
            initialized = true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        switch (filterMode) {
            case 0:
                getActivity().setTitle(R.string.actionbar_title_Catalog_All_Manga_Filter);
                break;
            case 1:
                getActivity().setTitle(R.string.actionbar_title_Catalog_Latest_Updates_Filter);
                break;
        }

        // Clearing first leaves only the filter_menu items in the menu.
        menu.clear();
        inflater.inflate(R.menu.filter_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_close_filter) {
            if (closeListener != null)
                closeListener.onFilterClose();
            // The click counts as handled even when no listener is set.
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Category grid rows depend on orientation, so rebuild it on rotation
        if (newConfig.orientation != orientation && initialized) {
            populateCategories();
        }
    }

    void initViews() {
        // Sources come first because checking the stored source fires sourceListener, which sets
        // selectedSource and may already build the category grid; the populateCategories call that
        // follows rebuilds it from the same state.
        populateSources();
        populateCategories();
        checkStatus();
        checkSortOrder();
    }

    void checkStatus() {
        // Values outside 0 to 2 match no case, so the group keeps whatever was checked before.
        switch (statusFilter) {
            case 0:
                statusGroup.check(R.id.status_all);
                break;
            case 1:
                statusGroup.check(R.id.status_completed);
                break;
            case 2:
                statusGroup.check(R.id.status_on_going);
                break;
        }
    }

    void checkSortOrder() {
        switch (sortOrder) {
            case 1:
                sortGroup.check(R.id.sort_by_name);
                break;
            case 0:
                sortGroup.check(R.id.sort_by_rank);
                break;
            case 2:
                sortGroup.check(R.id.sort_by_time);
                break;
        }
    }

    RadioGroup.OnCheckedChangeListener statusListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            switch (id) {
                case R.id.status_all:
                    statusFilter = 0;
                    break;
                case R.id.status_completed:
                    statusFilter = 1;
                    break;
                case R.id.status_on_going:
                    statusFilter = 2;
                    break;
            }
        }
    };

    RadioGroup.OnCheckedChangeListener sortListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            switch (id) {
                case R.id.sort_by_name:
                    sortOrder = 1;
                    break;
                case R.id.sort_by_rank:
                    sortOrder = 0;
                    break;
                case R.id.sort_by_time:
                    sortOrder = 2;
                    break;
            }
        }
    };

    void populateSources() {
        // Stops when CollectionUtils.isNullOrEmpty(sources) holds, leaving any existing buttons as
        // they were.
        if (CollectionUtils.isNullOrEmpty(sources)) return;

        if (sourcesGroup != null) {
            sourcesGroup.removeAllViews();

            Resources resources = getResources();
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);

            // One LayoutParams object is shared by every button, giving each the left and right
            // radio margins and no vertical margin.
            int rightMargin = (int) resources.getDimension(R.dimen.radio_margin_right);

            params.setMargins((int) resources.getDimension(R.dimen.radio_margin_left), 0, rightMargin, 0);

            for (MangaSource source : sources) {
                RadioButton radioButton = new MRRadioButton(getActivity());
                radioButton.setLayoutParams(params);

                radioButton.setText(source.getSourceName());
                radioButton.setTag(source);

                sourcesGroup.addView(radioButton);
            }
            // Restores the stored source by comparing ids rather than object identity, so a source
            // object taken from a later list still matches.
            if (selectedSource != null) {
                selectSource(selectedSource);
            }
        }
    }

    void populateCategories() {
        if (selectedSource == null) return;

        if (categoriesGrid != null) {
            List<SourceCategoryMap> categories = selectedSource.getCategoryMap();
            // Stored so onConfigurationChanged can detect a change; orientations other than
            // landscape or portrait leave the grid's earlier row count in place.
            orientation = getResources().getConfiguration().orientation;

            categoriesGrid.removeAllViews();
            logCategories("render");
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                categoriesGrid.setRowCount(2);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT){
                categoriesGrid.setRowCount(4);
            }

            if (categories != null) {
                // Sorts the list returned by getCategoryMap in place by name with
                // String.compareTo, which is case-sensitive: "Zombie" sorts before "action"
                // because uppercase letters order first.
                Collections.sort(categories, new Comparator<SourceCategoryMap>() {
                    @Override
                    public int compare(SourceCategoryMap sourceCategoryMap, SourceCategoryMap sourceCategoryMap2) {
                        return sourceCategoryMap.getCategoryName().compareTo(sourceCategoryMap2.getCategoryName());
                    }
                });
                Resources resources = getResources();
                for (SourceCategoryMap category : categories) {
                    MRCheckBox checkBox = new MRCheckBox(getActivity());
                    checkBox.setText(category.getCategoryName());

                    // The numeric id becomes its decimal string, for example 12 becomes "12",
                    // which is the form selectedCategories must hold for the contains check below
                    // to match.
                    String categoryId = String.valueOf(category.getCategoryId());
                    checkBox.setTag(categoryId);

                    if (selectedCategories != null && selectedCategories.contains(categoryId)) {
                        checkBox.setChecked(true);
                    }
                    // Attached only after setChecked, so restoring a saved check does not add its
                    // id to selectedCategories a second time.
                    checkBox.setOnCheckedChangeListener(categoryListener);

                    checkBox.setPadding(checkBox.getPaddingLeft(), checkBox.getPaddingTop(),
                            (int) resources.getDimension(R.dimen.category_padding_right), checkBox.getPaddingBottom());
                    categoriesGrid.addView(checkBox);
                }
            }
        }
    }

    public MangaSource getSelectedSource() {
        return selectedSource;
    }

    public int getStatusFilter() {
        return statusFilter;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public List<String> getSelectedCategories() {
        return selectedCategories;
    }

    /**
     * Keeps the caller's list itself, so later checkbox changes and source switches add to, remove
     * from or clear that same list.
     */
    public void setSelectedCategories(List<String> selectedCategories) {
        this.selectedCategories = selectedCategories;
        logCategories("set");
    }

    void logCategories(String action) {
        if (selectedCategories != null) {
            StringBuilder cats = new StringBuilder();
            // Each id is followed by a comma, so ["3", "9"] logs as "3,9,".
            for (String id : selectedCategories) {
                cats.append(id).append(",");
            }

            logger.log("MangaFilterFragment", action + " categories: " + cats.toString());
        } else {
            logger.log("MangaFilterFragment", action + " categories: NULL");
        }
    }

    public void setSelectedSource(MangaSource selectedSource) {
        this.selectedSource = selectedSource;

        if (initialized) {
            // Category ids belong to one source, so switching sources empties the list in place,
            // and a caller holding the same list sees it emptied too.
            if (selectedCategories != null) selectedCategories.clear();
            populateCategories();
        }
    }

    void selectSource(MangaSource source) {
        if (sources == null || sourcesGroup == null) return;

        int count = sourcesGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            RadioButton radioButton = (RadioButton) sourcesGroup.getChildAt(i);
            // Every child is a radio button tagged with a MangaSource by populateSources, so the
            // casts hold; the loop stops at the first id match.
            if (((MangaSource) radioButton.getTag()).getId() == source.getId()) {
                sourcesGroup.check(radioButton.getId());
                HorizontalScrollView scrollView = (HorizontalScrollView) getView().findViewById(R.id.sources_scrollview);
                // Scrolls the horizontal strip so the checked source's left edge is brought into
                // view.
                scrollView.smoothScrollTo(radioButton.getLeft(), radioButton.getTop());
                logger.log("scroll", radioButton.getLeft() +" - "+ radioButton.getTop());
                break;
            }
        }
    }

    public void setSources(List<MangaSource> sources) {
        // The reordered copy is stored, and a null argument becomes an empty list.
        this.sources = reorderSources(sources);

        if (initialized) {
            populateSources();
        }
    }

    // Sources with id 4 are listed first, the rest keep their order
    List<MangaSource> reorderSources(List<MangaSource> src) {
        List<MangaSource> orderedSources = new ArrayList<MangaSource>();

        if (src != null) {
            for (MangaSource source : src) {
                // Two passes keep the original order within each group, so ids [2, 4, 7, 4] become
                // [4, 4, 2, 7].
                if (source.getId() == 4) orderedSources.add(source);
            }

            for (MangaSource source : src) {
                if (source.getId() != 4) orderedSources.add(source);
            }

            return orderedSources;
        } else {
            return orderedSources;
        }
    }

    public void setStatusFilter(int statusFilter) {
        // Before initialization the value waits for initViews; afterwards checkStatus checks the
        // matching button at once.
        this.statusFilter = statusFilter;

        if (initialized) {
            checkStatus();
        }
    }

    public void setSortOrder(int sortOrder) {
        // Same pattern as setStatusFilter: stored only until initialization, then applied to the
        // sort group right away through checkSortOrder.
        this.sortOrder = sortOrder;

        if (initialized) {
            checkSortOrder();
        }
    }

    public void setCloseListener(FilterCloseListener closeListener) {
        this.closeListener = closeListener;
    }
}

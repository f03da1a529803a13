/*
 * Shows a searchable, filterable list of manga for one selected source, using a cursor that a
 * cache manager queries off the UI thread. loadData starts SourceCursorTask, which fills in the
 * source list and default source when they are unset. That task then either queries the cache or
 * marks the source as needing a sync, in which case reloadMangaList runs MangaCursorTask to fetch
 * and query again, showing a retry dialog if that fails. Search text changes pass through
 * RefreshHandler into queryData, which sets up the cross-source search footer and reloads. The
 * filter fragment stores its choices in SortPrefs and may switch the source, which triggers a
 * reload and a background sync. The isRefreshing and isLoading flags keep source loads and manga
 * loads from overlapping.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.downloads.BackgroundService;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.tasks.SyncMangasTask;
import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.MRSectionView;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRSlidingActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MRCrossSearchActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaInfoActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActivityAsyncTask;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.MangaListAdapter;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.SortPrefs;

/**
 * Handles list taps, taps on the count label, search view events and the filter's close callback
 * itself, so every listener here reads and writes the same fields.
 */
public class MangaListFragment extends BaseMRDataFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener,
        MangaFilterFragment.FilterCloseListener {
    static Logger logger = LoggerFactory.getLogger();

    ListView listView;
    MRSectionView sectionView;
    TextView countView;
    MangaListAdapter adapter;
    /**
     * Stays null until SourceCursorTask resolves a default source in its onFinished, or until
     * applyFilter adopts the selected one.
     */
    MangaSource source;
    /**
     * Filled from SourceCursorTask only when still null, and handed to the filter fragment;
     * queryData reads its size to decide how the footer behaves.
     */
    List<MangaSource> sources;
    /**
     * Set in onActivityCreated and after a source switch, and cleared once a cursor arrives. While
     * it is set, loadData shows the loading view and a failed load clears the list instead of
     * keeping stale rows.
     */
    boolean reloadPending;
    SearchView searchView;
    /**
     * Current search text, or null when the box is empty. Background tasks read it when querying
     * the cache, and updateCountText uses it to pick between the total and the found label.
     */
    String query;
    /**
     * Created on the first showFilterDialog and then hidden and shown again instead of being
     * re-added, so its selections persist; it is removed from the activity in onDestroyView.
     */
    MangaFilterFragment filterFragment;
    IOSAlertDialog retryDialog;

    RelativeLayout footerBanner;
    Button continueSearchButton;
    TextView notEnoughKeywordsView;
    int continueTextColor;
    int noResultTextColor;

    /**
     * Guards reloadMangaList so only one MangaCursorTask runs; that task clears it when it reports
     * back.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * Guards loadData so only one SourceCursorTask runs; that task clears it in both its success
     * and error callbacks.
     */
    private AtomicBoolean isRefreshing = new AtomicBoolean(false);
    /**
     * Receives the delayed search messages queued by onQueryTextChange.
     */
    RefreshHandler refreshHandler = new RefreshHandler(this);

    public static MangaListFragment newInstance() {
        MangaListFragment fragment = new MangaListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);
        setHasOptionsMenu(true);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        sectionView = (MRSectionView) view.findViewById(R.id.sectionView);
        sectionView.setListView(listView);

        countView = (TextView) view.findViewById(R.id.count);
        countView.setOnClickListener(this);

        // search across sources
        footerBanner = (RelativeLayout) inflater.inflate(R.layout.search_across_sources_footer_banner, null, false);
        continueSearchButton = (Button) footerBanner.findViewById(R.id.btnContinueSearch);
        Typeface typeface = App.getLightTypeface();
        continueTextColor = getActivity().getResources().getColor(R.color.button_continue_textColor);
        noResultTextColor = getActivity().getResources().getColor(R.color.noresult_textColor);
        continueSearchButton.setTypeface(typeface);
        continueSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current search box text and the local source id to the cross-source
                // search screen.
                Intent intent = new Intent(getActivity().getApplicationContext(), MRCrossSearchActivity.class);
                intent.putExtra("search-across-sources-keywords",
                        searchView.getQuery().toString());
                intent.putExtra("search-across-sources-localsourceid",
                        source.getId());
                startActivity(intent);
            }
        });

        notEnoughKeywordsView = (TextView) footerBanner.findViewById(R.id.tvNotEnoughKeywords);
        notEnoughKeywordsView.setTypeface(typeface);
        // Built here because the dialog builder needs the attached activity, which exists once the
        // view is being created.
        setupRetryDialog();
        return view;
    }

    @Override
    public void onDestroyView() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();

        // Skipped while the activity is finishing. A commit after the activity state is saved
        // throws IllegalStateException, which is logged so that view teardown still reaches the
        // super call.
        if (filterFragment != null && !activity.isFinishing()) {
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(filterFragment);
                transaction.commit();
            } catch (IllegalStateException e) {
                logger.error("MangaListFragment", "Removing filter dialog failed: " + e.getMessage());
            }
        }

        // Sliding is off while the filter is shown, and it goes back to full screen here and
        // when the filter is applied.
        if (activity instanceof BaseMRSlidingActivity) {
            ((BaseMRSlidingActivity) activity).setSlidingTouchMode(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Detaches the last cursor from the adapter so the adapter no longer holds it after
            // the fragment is destroyed.
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor; setting reloadPending makes the first loadData show the loading
        // view.
        adapter = new MangaListAdapter(getActivity(), R.layout.manga_row_item, null, 0);
        listView.setAdapter(adapter);
        // The adapter also serves as the section indexer, which is why onCursorLoaded refreshes
        // the sections after each cursor swap.
        sectionView.setSectionIndexer(adapter);
        reloadPending = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().setTitle(R.string.actionbar_title_Catalog_All_Manga);
        // Clears items left by other fragments before inflating this screen's menu, so the items
        // are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.all_mangas_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
        case R.id.action_filter:
            showFilterDialog();
            break;
        case R.id.action_refresh:
            refreshSources();
            break;
        default:
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public boolean onBackPressed() {
        boolean isVisibleNow;
        // A back press while the filter is visible applies it, just as closing it does, and
        // consumes the event.
        if (filterFragment != null && filterFragment.isVisible()) {
            applyFilter();
            isVisibleNow = true;
        } else {
            isVisibleNow = super.onBackPressed();
        }

        return isVisibleNow;
    }

    // implementations
    @Override
    public void onFilterClose() {
        applyFilter();
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long id) {
        // The search footer banner sits past the cursor's rows, so a tap on it opens nothing.
        if (adapter != null && adapter.getCursor() != null && position < adapter.getCount()) {
            Cursor cursor = adapter.getCursor();
            // The adapter shares this cursor, so its position is saved and restored after reading
            // the tapped row's id.
            int cursorPosition = cursor.getPosition();
            cursor.moveToPosition(position);
            ((BaseMRFragmentActivity) getActivity()).startActivityWithExtras(MangaInfoActivity.class,
                    "manga_id", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))),
                    "source_id", Integer.valueOf(source.getId()));
            cursor.moveToPosition(cursorPosition);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == countView) {
            // Tapping the count label scrolls back to the first row when there is anything to
            // show.
            if (listView != null && adapter != null && adapter.getCount() > 0) {
                listView.setSelectionAfterHeaderView();
            }
        }
    }

    // implementation and methods
    public void onCursorLoaded(Cursor cursor) {
        logger.debug("MRCursorLoader", "onLoadFinished");
        // The sort mode is set right after the swap so that the sections rebuilt next follow the
        // current sort order.
        adapter.changeCursor(cursor);
        adapter.setSortMode(SortPrefs.getMangaSortBy());
        sectionView.refreshSections();
        reloadPending = false;
        dataLoaded = true;
        updateCountText();
        hideLoading();
    }

    public void onLoadFailed(Throwable e) {
        updateCountText();
        // failed to update the list; if the list was displayed, don't clear it.
        if (reloadPending) {
            adapter.changeCursor(null);
        }
        hideLoading();
    }

    public void focusList() {
        listView.requestFocus();
    }

    @Override
    public void loadData() {
        super.loadData();
        // Returns without loading while the activity is gone or finishing, the fragment is being
        // removed, or a SourceCursorTask is still running; a call made during a running load does
        // not queue another one.
        if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isRefreshing.get()) {
            return;
        }

        isRefreshing.set(true);

        // The inline loading view appears only on the first load or after a source switch;
        // otherwise the current rows stay visible during the query.
        if (!dataLoaded || reloadPending) {
            showLoading();
        }

        // Either argument may be null; the task resolves them and writes them back to the fragment
        // when it finishes.
        new SourceCursorTask(this).start(sources, source);
    }

    private void reloadMangaList() {
        // Ignored while a MangaCursorTask is already running, for instance after repeated Retry
        // taps.
        if (isLoading.get()) {
            return;
        }

        isLoading.set(true);
        // Retry leads here from the retry dialog, so that dialog is closed before loading starts.
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss(getActivity());
        }

        // The blocking progress dialog replaces the inline loading view for this longer fetch.
        hideLoading();
        showProgressDialog(0, R.string.manga_list_dialog_Loading_Manga_List, false);
        new MangaCursorTask(this).start(source);
    }

    private void hideFooter() {
        // Only removes the banner when a footer is attached, so repeated calls with a null query
        // do nothing.
        if (listView.getFooterViewsCount() > 0) {
            listView.removeFooterView(footerBanner);
            footerBanner.setVisibility(View.GONE);
        }
    }

    private void showFooter(boolean enoughKeywords) {
        if (listView.getFooterViewsCount() <= 0) {
            listView.addFooterView(footerBanner);
        }
        // Setting the adapter again after addFooterView lets the list wrap it together with the
        // footer. On older platform versions a footer added after setAdapter would otherwise not
        // appear.
        listView.setAdapter(adapter);
        footerBanner.setVisibility(View.VISIBLE);
        continueSearchButton.setEnabled(enoughKeywords);
        continueSearchButton.setTextColor(enoughKeywords ? continueTextColor : noResultTextColor);
    }

    @Override
    public void queryData(String newFilter) {
        super.queryData(newFilter);

        // A null filter means the search was cleared, so the cross-source offer is removed.
        if (newFilter == null) {
            hideFooter();
        } else if (sources.size() > 1) {
            //show continue load
            showFooter(true);
            // Whitespace does not count toward the three-character minimum. For example, " ab "
            // trims to "ab" with length 2, so the button is disabled and the hint is shown, while
            // "abc" enables the button.
            boolean enoughKeywords = newFilter.trim().length() >= 3;
            continueSearchButton.setEnabled(enoughKeywords);
            continueSearchButton.setTextColor(enoughKeywords ? continueTextColor : noResultTextColor);
            notEnoughKeywordsView.setVisibility(enoughKeywords ? View.GONE : View.VISIBLE);
        } else {
            // With a single source there is nothing else to search, so the banner shows with its
            // button disabled.
            showFooter(false);
        }
        // Stored before loadData so the background task queries with the new text.
        query = newFilter;
        loadData();
    }

    public void refreshSources() {
        // Needs a resolved source, since the update task reads its id and last update time.
        if (getActivity() == null || getActivity().isFinishing() || source == null) {
            return;
        }

        showProgressDialog(0, R.string.manga_list_dialog_Loading_Manga_List, false);
        new SourceUpdateTask(this).start(source);
    }

    void showFilterDialog() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();

        // The first call seeds a new filter with the current source, the source list and the saved
        // SortPrefs; later calls reuse the same instance.
        if (filterFragment == null) {
            filterFragment = MangaFilterFragment.newInstance(0);
            filterFragment.setSelectedSource(source);
            filterFragment.setSources(sources);
            filterFragment.setStatusFilter(SortPrefs.getStatusFilter());
            filterFragment.setSortOrder(SortPrefs.getMangaSortBy());
            filterFragment.setSelectedCategories(SortPrefs.getCategoryIds());
            filterFragment.setCloseListener(this);
            activity.addFragment(filterFragment, R.anim.slide_in_top, 0, false);
        } else {
            activity.showFragment(filterFragment, R.anim.slide_in_top, 0);
        }

        // Turns off sliding menu swipes so that gestures inside the filter are not taken by the
        // menu.
        if (activity instanceof BaseMRSlidingActivity) {
            ((BaseMRSlidingActivity) activity).setSlidingTouchMode(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    void applyFilter() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();

        activity.hideFragment(filterFragment, 0, R.anim.slide_out_top);

        MangaSource selectedSource = filterFragment.getSelectedSource();
        // Nothing is saved or reloaded when the filter has no selected source, and sliding stays
        // off in that case.
        if (selectedSource != null) {
            // When no source was resolved yet, the selection is adopted first, so the id
            // comparison below finds them equal and no reload is flagged. For example, a null
            // source with selection id 5 becomes 5, and 5 equals 5.
            if (source == null) {
                source = selectedSource;
            }

            if (selectedSource != null) {
                // Switching source resets dataLoaded and flags a reload so the loading view shows,
                // and saves the new id to preferences.
                if (source.getId() != selectedSource.getId()) {
                    dataLoaded = false;
                    reloadPending = true;
                    AppPreferences.setMangaSource(selectedSource.getId());
                }
                SortPrefs.setStatusFilter(filterFragment.getStatusFilter());
                SortPrefs.setMangaSortBy(filterFragment.getSortOrder());
                SortPrefs.setCategoryIds(filterFragment.getSelectedCategories());

                source = selectedSource;
                // The preferences are written before loadData so the query uses the new status,
                // sort and categories.
                loadData();
                if (reloadPending) {
                    // Only a source switch starts a background sync; changing only the sort or
                    // filter reloads from the cache.
                    new SyncLatestTask(this).start();
                }
            }

            if (activity instanceof BaseMRSlidingActivity) {
                ((BaseMRSlidingActivity) activity).setSlidingTouchMode(SlidingMenu.TOUCHMODE_FULLSCREEN);
            }
        }
    }

    private void updateCountText() {
        // Chooses among three labels: the bare source name while no cursor is set, the total count
        // while not searching, and a pluralised found count while searching. For example, a count
        // of 1 selects the singular form.
        if (source != null) {
            if (adapter != null && adapter.getCursor() != null) {
                int result = adapter.getCount();
                if (TextUtils.isEmpty(query)) {
                    countView.setText(String.format(getResources().getString(
                            R.string.manga_list_MangaSource_has_d_manga), source.getSourceName(), result));
                } else {
                    countView.setText(getResources().getQuantityString(R.plurals.manga_found_format, result,
                            source.getSourceName(), result));
                }
            } else {
                countView.setText(source.getSourceName());
            }
        }
    }

    /**
     * Retry restarts the full fetch through reloadMangaList; Cancel only closes the dialog and
     * leaves the list as it was.
     */
    private void setupRetryDialog() {
        IOSAlertDialog.IOSAlertBuilder dialogBuilder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
        dialogBuilder.setMessage(R.string.manga_list_loading_failed_content).setTitle(
                R.string.manga_list_loading_failed_title);
        dialogBuilder.setPositiveButton(R.string.common_Retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadMangaList();
            }
        });

        dialogBuilder.setNegativeButton(R.string.common_Cancel, null);
        retryDialog = dialogBuilder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC);
    }

    // implementation
    @Override
    public boolean onClose() {
        // Clearing the text with submit set to true fires onQueryTextChange, which schedules a
        // reload with no query. Returning true overrides the search view's default close handling.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
        }
        return true;
    }

    // implementation
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only hides the keyboard and moves focus to the list, since the search already runs on
        // text change. Returning false lets the search view perform its default submit action.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        focusList();
        return false;
    }

    // implementation
    @Override
    public boolean onQueryTextChange(String newText) {
        // Maps empty text to null, matching the convention that query uses for no search.
        if (TextUtils.isEmpty(newText)) {
            newText = null;
        }
        // debounce: the search runs once typing pauses
        if ((query == null && newText != null) || (query != null && !query.equals(newText))) {
            refreshHandler.sendEmptyMessageDelayed(0, 200);
        }
        return true;
    }

    // static classes
    static class RefreshHandler extends Handler {
        /**
         * Weak, so a pending delayed message does not keep the fragment in memory after it is
         * gone.
         */
        WeakReference<MangaListFragment> fragmentRef;

        public RefreshHandler(MangaListFragment fragment) {
            fragmentRef = new WeakReference<MangaListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // Drops other queued refreshes. The text is read live from the search view, not
                // from the message, so the latest keystrokes are included.
                removeMessages(0);
                MangaListFragment listFragment = fragmentRef != null ? fragmentRef.get() : null;
                if (listFragment == null || listFragment.getActivity() == null
                        || listFragment.getActivity().isFinishing()) {
                    return;
                }
                String newQuery = listFragment.searchView.getQuery().toString();
                newQuery = TextUtils.isEmpty(newQuery) ? null : newQuery;
                listFragment.queryData(newQuery);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Loads the cursor for the current source. Its source and sources fields are filled on the
     * background thread and copied to the fragment in onFinished.
     */
    static class SourceCursorTask extends ActivityAsyncTask {
        public List<MangaSource> sources;
        public MangaSource source;

        boolean needsSync;

        public SourceCursorTask(MangaListFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Object result) {
            onCursorLoaded((Cursor) result);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            // The params come from start(sources, source) in loadData, in that order.
            return loadCursorForSource((Object[]) params);
        }

        public Cursor loadCursorForSource(Object... params) throws Exception {
            sources = (List<MangaSource>) params[0];
            source = (MangaSource) params[1];

            Cursor cursor = null;
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                // Missing values are filled from the source service, so the first load works
                // before any source was chosen.
                if (sources == null) {
                    sources = ServiceAccessors.getSourceService().getAllSources();
                }

                if (source == null) {
                    source = ServiceAccessors.getSourceService().getDefaultSource();
                }

                logger.debug("MangaListFragment", "source = " + source.getSourceName());
                logger.debug("MangaListFragment", "country = " + ServiceAccessors.getAppCountry());
                logger.debug("MangaListFragment", "status = " + SortPrefs.getStatusFilter());
                logger.debug("MangaListFragment", "sort = " + SortPrefs.getMangaSortBy());
                logger.debug("MangaListFragment", "query = " + fragment.query);

                // A source that is not enabled gets no cursor here; onCursorLoaded then hands it
                // to reloadMangaList for a full fetch.
                needsSync = !ServiceAccessors.getSourceService().isSourceEnabled(source.getId());

                if (!needsSync) {
                    cursor = ServiceAccessors.getCacheManager().queryMangas(source,
                            ServiceAccessors.getAppCountry(),
                            SortPrefs.getStatusFilter(),
                            SortPrefs.getCategoryIds(),
                            SortPrefs.getMangaSortBy(),
                            fragment.query);
                }
            }
            return cursor;
        }

        @Override
        public void onFinished() {
            super.onFinished();
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // The fragment's list is replaced only when it has none, while the source is always
            // taken from the task.
            if (fragment.sources == null) {
                fragment.sources = sources;
            }
            fragment.source = source;
        }

        public void onCursorLoaded(Cursor cursor) {
            super.onSuccess(cursor);
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // Cleared before branching so that a later loadData is not blocked, including the one
            // that follows a sync.
            fragment.isRefreshing.set(false);
            if (needsSync) {
                fragment.reloadMangaList();
            } else {
                fragment.onCursorLoaded(cursor);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            // Cleared on failure too, otherwise every later loadData would return early.
            fragment.isRefreshing.set(false);
            fragment.onLoadFailed(e);
        }
    }

    /**
     * Loads the manga list through the blocking progress dialog and offers a retry if that fails.
     */
    static class MangaCursorTask extends ActivityAsyncTask {
        public MangaCursorTask(MangaListFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Object result) {
            onCursorLoaded((Cursor) result);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return loadCursor((Object[]) params);
        }

        public Cursor loadCursor(Object... params) throws Exception {
            Cursor cursor = null;

            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                MangaSource source = (MangaSource) params[0];

                // The first query passes no categories, so it only checks whether anything is
                // cached for the source at all. When it has rows and the source is enabled, this
                // category-free cursor is the one returned.
                cursor = ServiceAccessors.getCacheManager().queryMangas(source,
                        ServiceAccessors.getAppCountry(),
                        SortPrefs.getStatusFilter(),
                        null, //get all the records regardless the categories
                        SortPrefs.getMangaSortBy(),
                        fragment.query);
                // nothing cached or source not synced yet: fetch and query again
                boolean sourceIsInCatalog = ServiceAccessors.getSourceService().isSourceEnabled(source.getId());
                // A closed or empty cursor, or a source that is not enabled, triggers a fetch
                // through getMangasBySource, followed by a second query with the saved categories.
                if (cursor.isClosed() || cursor.getCount() <= 0 || !sourceIsInCatalog) {
                    // The unused first cursor is closed before it is replaced, so it is not
                    // leaked.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    ServiceAccessors.getCacheManager().getMangasBySource(source, ServiceAccessors.getAppCountry());
                    cursor = ServiceAccessors.getCacheManager().queryMangas(source,
                            ServiceAccessors.getAppCountry(),
                            SortPrefs.getStatusFilter(),
                            SortPrefs.getCategoryIds(),
                            SortPrefs.getMangaSortBy(),
                            fragment.query);
                }
            }
            return cursor;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.dismissProgressDialog();
            // The dialog's Retry button calls reloadMangaList again; isLoading is cleared just
            // below so that call is not ignored.
            fragment.retryDialog.show(fragment.getActivity());
            fragment.isLoading.set(false);
        }

        public void onCursorLoaded(Cursor cursor) {
            super.onSuccess(cursor);
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.dismissProgressDialog();
            // isLoading stays set until the cursor is applied, so a retry cannot start a second
            // fetch in the meantime.
            fragment.onCursorLoaded(cursor);
            fragment.isLoading.set(false);
        }
    }

    /**
     * Started from applyFilter after a source switch; only errors are handled, and they are logged
     * without changing the fragment.
     */
    static class SyncLatestTask extends ActivityAsyncTask {
        public SyncLatestTask(MangaListFragment fragment) {
            super(fragment);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return syncSources((Object[]) params);
        }

        public Void syncSources(Object... params) throws Exception {
            // Adds a SyncMangasTask only if none is already scheduled, then starts the background
            // service with the schedule action so it runs the queued task.
            if (!ServiceAccessors.getTaskScheduler().hasSyncMangasTask()) {
                SyncMangasTask task = new SyncMangasTask();
                ServiceAccessors.getTaskScheduler().addTask(task);

                Intent intent = new Intent(App.getContext(), BackgroundService.class);
                intent.setAction("com.zalsavel.mangarock.android.lib.downloads.ACTION_SCHEDULE_TASK");
                App.getContext().startService(intent);
            }
            return null;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            logger.error("SyncLatestUpdate", "failed to sync latest update " + e.getMessage());
        }
    }

    /**
     * Backs the refresh menu item and syncs the current source's manga from its last update time
     * for the app country.
     */
    static class SourceUpdateTask extends ActivityAsyncTask {
        public SourceUpdateTask(MangaListFragment fragment) {
            super(fragment);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            return updateSource((Object[]) params);
        }

        public Void updateSource(Object... params) throws Exception {
            MangaSource source = (MangaSource) params[0];
            ServiceFactory.getInstance().getMangaService().syncManga(ServiceAccessors.getAppCountry(),
                    source.getId(), source.getLastUpdate());
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            onSourceUpdated((Void) result);
        }

        public void onSourceUpdated(Void nullValue) {
            super.onSuccess(nullValue);
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            // After the sync, loadData queries the cache again; it does not set reloadPending, so
            // the current rows stay until the new cursor arrives.
            fragment.dismissProgressDialog();
            fragment.loadData();
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MangaListFragment fragment = (MangaListFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            logger.log(e.getMessage());
            // On failure the progress dialog closes and the current list stays as it was; no retry
            // is offered.
            fragment.dismissProgressDialog();
        }
    }
}

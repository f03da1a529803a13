/*
 * A screen lists the latest manga updates for one source from a database cursor, with search, a
 * filter panel and a manual refresh. loadData starts LoadLatestTask, which fills in a missing
 * source list or source with the defaults and reads the cached page. An empty result with no query
 * makes it call reload. reload runs RefreshLatestTask, which fetches updates for the source and
 * then reads the page again. Typing in the SearchView posts a delayed message to SearchHandler,
 * which passes the current text to queryData. The filter panel writes its choices to the sort
 * preferences, and both tasks read those preferences when they query.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.content.Context;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRSlidingActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaInfoActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActivityAsyncTask;
import unnamed.AppPreferences;
import unnamed.ServiceAccessors;
import unnamed.MangaStatusAdapter;
import unnamed.SortPrefs;

public class MangaLatestFragment extends BaseMRDataFragment implements View.OnClickListener, AdapterView.OnItemClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener, MangaFilterFragment.FilterCloseListener {

    private ListView listView;

    /**
     * Shows the source name and row count, and tapping it scrolls the list back to the top.
     */
    private TextView countView;

    private MangaStatusAdapter adapter;

    SearchView searchView;
    MangaFilterFragment filterFragment;

    /**
     * Stays null until the first LoadLatestTask finishes, which substitutes the default source
     * when none is set.
     */
    private MangaSource source;
    private List<MangaSource> sources;

    /**
     * Current search text, or null when not searching; onQueryTextChange and SearchHandler turn
     * empty text into null.
     */
    private String query;
    /**
     * True while the list is empty or holds another source's rows, so loadData shows the loading
     * view and onLoadError clears the stale cursor.
     */
    private boolean reloadPending;

    /**
     * Set by reload and cleared by RefreshLatestTask, so only one refresh runs at a time.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    public static MangaLatestFragment newInstance() {
        MangaLatestFragment fragment = new MangaLatestFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);
        setHasOptionsMenu(true);

        listView = (ListView)view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        countView = (TextView)view.findViewById(R.id.count);
        countView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts without a cursor; rows arrive through onCursorLoaded.
        adapter = new MangaStatusAdapter(getActivity(), R.layout.latest_update_item, null, 0);
        listView.setAdapter(adapter);

        // The first loadData after creation shows the loading indicator.
        reloadPending = true;
    }

    @Override
    public void onDestroyView() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity)getActivity();
        if (filterFragment != null && !activity.isFinishing()) {
            // commit throws IllegalStateException once the activity's state has been saved, so a
            // failed removal is logged and teardown continues.
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(filterFragment);
                transaction.commit();
            }catch (IllegalStateException e) {
                logger.error("MangaLatestFragment", "Removing filter dialog failed: " + e.getMessage());
            }
        }

        if (activity instanceof BaseMRSlidingActivity) {
            BaseMRSlidingActivity slidingActivity = (BaseMRSlidingActivity)activity;
            // Restores full-screen sliding; showFilter() turns sliding off while the panel is open.
            slidingActivity.setSlidingTouchMode(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }

        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the cursor from the adapter so the list no longer holds it after the fragment
        // is gone.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        getActivity().setTitle(R.string.actionbar_title_Catalog_Latest_Updates);
        // Drops items left by other fragments before this fragment inflates its own menu.
        menu.clear();
        menuInflater.inflate(R.menu.all_mangas_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_filter:
                showFilter();
                break;
            case R.id.action_refresh:
                reload(true);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled;
        // While the filter panel is showing, Back closes it and applies its choices instead of
        // leaving the screen.
        if (filterFragment != null && filterFragment.isVisible()) {
            applyFilter();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    @Override
    public void onFilterClose() {
        applyFilter();
    }

    @Override
    public void onItemClick(AdapterView<?> view, View v, int position, long id) {

        // The adapter's cursor backs the list, so its position is saved and restored around the
        // read. The clicked row's values are read without disturbing the list.
        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
            Cursor cursor = adapter.getCursor();
            int curPosition = cursor.getPosition();
            cursor.moveToPosition(position);
            ((BaseMRFragmentActivity)getActivity()).startActivityWithExtras(MangaInfoActivity.class,
                    "manga_id", cursor.getInt(cursor.getColumnIndex("_id")),
                    "source_id", cursor.getInt(cursor.getColumnIndex("source_id")),
                    "downloaded_mode", 1);

            cursor.moveToPosition(curPosition);
        }

    }

    @Override
    public void onClick(View view) {
        if (view == countView) {
            // Scrolling only makes sense when there is at least one row.
            if (listView != null && adapter != null && adapter.getCount() > 0)
                listView.setSelectionAfterHeaderView();
        }
    }

    public void onCursorLoaded(Cursor cursor, boolean doRefresh) {

        // Swapping the cursor comes before updateCountText, which reads the count from the
        // adapter.
        adapter.changeCursor(cursor);
        updateCountText();

        if (cursor != null) {
            // Saves the loaded row count to preferences as the number of latest updates.
            AppPreferences.setNumberOfLatestUpdates(cursor.getCount());
        }

        reloadPending = false;
        dataLoaded = true;
        hideLoading();

        // doRefresh comes from CursorResult.refreshOnEmpty. The cached rows stay on screen while a
        // refresh runs, but only when not searching, because RefreshLatestTask always passes false
        // here and cannot loop.
        if (doRefresh && TextUtils.isEmpty(query)) {
            reload(true);
        }

    }

    public void onLoadError(Throwable error) {
        logger.info("MangaLatestFragment", error.getMessage());
        showToast(getString(R.string.latest_update_failed), Toast.LENGTH_SHORT);
        updateCountText();

        // After a failed load for a new source, the old source's rows are cleared instead of being
        // shown under the new name.
        if (reloadPending) {
            adapter.changeCursor(null);
        }

        hideLoading();
    }

    @Override
    public void loadData() {
        super.loadData();

        // Skips loading once the activity is finishing or the fragment is being removed, because
        // the task's callbacks would find nothing to update.
        if (getActivity() != null && !getActivity().isFinishing() && !isRemoving()) {
            if (reloadPending) {
                showLoading();
            }

            // Passes the cached list and source, which may be null; the task then looks up the
            // defaults.
            new LoadLatestTask(this).start(sources, source);
        }
    }

    @Override
    public void queryData(String query) {
        super.queryData(query);
        // Stores the query before loadData, because the background task reads fragment.query when
        // it builds the page.
        this.query = query;
        loadData();
    }

    public void reload(boolean showLoadingDlg) {
        // A call made while a refresh is running is ignored; the flag is set before the task
        // starts and is cleared in its success or error callback.
        if (getActivity() != null && !getActivity().isFinishing() && !loading.get()) {
            loading.set(true);

            if (showLoadingDlg) {
                showProgressDialog(0, R.string.manga_list_dialog_Loading_Latest_Updates, false);
            }

            new RefreshLatestTask(this).start(source);
        }
    }

    /**
     * The first call creates the panel and seeds it with the current source, list and saved
     * preferences. Later calls show the same instance again, so its previous choices remain.
     */
    void showFilter() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity)getActivity();

        if (filterFragment == null) {
            filterFragment = MangaFilterFragment.newInstance(1);

            filterFragment.setSelectedSource(source);
            filterFragment.setSources(sources);
            filterFragment.setStatusFilter(SortPrefs.getStatusFilter());
            filterFragment.setSortOrder(SortPrefs.getLatestSortBy());
            filterFragment.setCloseListener(this);

            activity.addFragment(filterFragment, R.anim.slide_in_top, 0, false);
        } else {
            activity.showFragment(filterFragment, R.anim.slide_in_top, 0);
        }

        if (activity instanceof BaseMRSlidingActivity) {
            BaseMRSlidingActivity slidingActivity = (BaseMRSlidingActivity)activity;
            // Turns off sliding-menu gestures while the panel is open so swipes don't open the
            // menu.
            slidingActivity.setSlidingTouchMode(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    void applyFilter() {
        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
        activity.hideFragment(filterFragment, 0, R.anim.slide_out_top);

        MangaSource newSource = filterFragment.getSelectedSource();

        // Switching sources marks the list as pending a reload and saves the new source. The saved
        // status filter is cleared first, but the panel's status filter is written right after.
        if (source.getId() != newSource.getId()) {
            reloadPending = true;
            AppPreferences.setMangaSource(newSource.getId());
            SortPrefs.setStatusFilter(null);
        }

        source = newSource;
        SortPrefs.setStatusFilter(filterFragment.getStatusFilter());
        SortPrefs.setLatestSortBy(filterFragment.getSortOrder());

        // Reloads with the new source and preferences; reloadPending decides whether the loading
        // view appears.
        loadData();

        if (activity instanceof BaseMRSlidingActivity) {
            BaseMRSlidingActivity slidingActivity = (BaseMRSlidingActivity)activity;
            slidingActivity.setSlidingTouchMode(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }
    }

    public void focusList() {
        listView.requestFocus();
    }

    private void updateCountText() {
        if (source != null) {
            // With no usable cursor, only the source name is shown. Otherwise, with no search, the
            // count-format text is shown; while searching, the plural "found" text chosen by count
            // is shown.
            if (adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed()) {
                countView.setText(source.getSourceName());
            } else {
                int count = adapter.getCount();
                if (TextUtils.isEmpty(query))
                    countView.setText(String.format(getString(R.string.latest_update_list_count_format), source.getSourceName(), count));
                else
                    countView.setText(getResources().getQuantityString(R.plurals.latest_found_format, count, source.getSourceName(), count));
            }
        }
    }

    @Override
    public boolean onClose() {
        // Clearing the text fires onQueryTextChange, which schedules a search with no query.
        // Returning true keeps the SearchView from its default close handling.
        if (!TextUtils.isEmpty(searchView.getQuery()))
            searchView.setQuery(null, true);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        focusList();
        // Returning false leaves the submit to the SearchView's default handling after the
        // keyboard is hidden.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Normalizes empty text to null so that "" and null count as the same query.
        if (TextUtils.isEmpty(query))
            query = null;

        // Nothing is scheduled when both the old and new queries are null or equal. Example: old
        // "one", new "" becomes null, so it differs and a search is posted.
        if (this.query != null || query != null) {
            if (this.query == null || !this.query.equals(query)) {
                // Each change posts a delayed message; SearchHandler reads the SearchView's text
                // when one fires, not this value.
                searchHandler.sendEmptyMessageDelayed(0, 200);
            }
        }

        return true;
    }

    @Override
    public void hideLoading() {
        // Also dismisses the progress dialog opened by reload, since both load paths end here.
        dismissProgressDialog();
        super.hideLoading();
    }

    /**
     * Runs in the background with params[0] as the source list and params[1] as the selected
     * source, either of which may be null. The resolved values are copied back to the fragment in
     * onFinished.
     */
    static class LoadLatestTask extends ActivityAsyncTask<CursorResult> {

        public MangaSource loadedSource;
        public List<MangaSource> loadedSources;

        public LoadLatestTask(MangaLatestFragment fragment) {
            super(fragment);
        }

        @Override
        protected CursorResult runInBackground(Object... params) throws Exception {

            loadedSources = (List<MangaSource>)params[0];
            loadedSource = (MangaSource)params[1];

            if (loadedSources == null) {
                loadedSources = ServiceAccessors.getSourceService().getAllSources();
            }

            if (loadedSource == null) {
                loadedSource = ServiceAccessors.getSourceService().getDefaultSource();
            }

            CursorResult results = null;

            MangaLatestFragment fragment = (MangaLatestFragment) getFragment();

            // Returns a null result when the fragment or its activity is gone, so no query runs
            // for a detached screen.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.logger.info("MangaLatestFragment", "source = " + loadedSource.getSourceName());
                fragment.logger.info("MangaLatestFragment", "country = " + ServiceAccessors.getAppCountry());
                fragment.logger.info("MangaLatestFragment", "status = " + SortPrefs.getStatusFilter());
                fragment.logger.info("MangaLatestFragment", "sort = " + SortPrefs.getLatestSortBy());
                fragment.logger.info("MangaLatestFragment", "query = " + fragment.query);

                // The third argument is false here; RefreshLatestTask passes the same value after
                // fetching updates.
                results = ServiceAccessors.getCacheManager().getLatestMangaPage(
                        loadedSource.getId(),
                        ServiceAccessors.getAppCountry(),
                        false,
                        SortPrefs.getStatusFilter(),
                        SortPrefs.getLatestSortBy(),
                        fragment.query);
            }

            return results;
        }

        @Override
        protected void onFinished() {
            super.onFinished();

            MangaLatestFragment fragment = (MangaLatestFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {

                // The source list is filled only once, while the selected source is replaced by
                // whichever source this load used.
                if (fragment.sources == null) {
                    fragment.sources = loadedSources;
                }

                fragment.source = loadedSource;
            }
        }

        @Override
        protected void onError(Throwable e) {
            super.onError(e);
            MangaLatestFragment fragment = (MangaLatestFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.onLoadError(e);
            }
        }

        @Override
        protected void onSuccess(CursorResult result) {
            super.onSuccess(result);
            MangaLatestFragment fragment = (MangaLatestFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                // An empty cached page without a search means there is nothing stored yet. The
                // cursor is closed and a network refresh with the progress dialog is started
                // instead.
                if (result.cursor.getCount() > 0 || !TextUtils.isEmpty(fragment.query)) {
                    fragment.onCursorLoaded(result.cursor, result.refreshOnEmpty);
                } else {
                    result.cursor.close();
                    fragment.reload(true);
                }
            }
        }
    }

    /**
     * params[0] is the source whose updates are fetched from the service. The page is then read
     * again using the fragment's current source and query.
     */
    static class RefreshLatestTask extends ActivityAsyncTask<CursorResult> {

        public RefreshLatestTask(MangaLatestFragment fragment) { super(fragment); }

        @Override
        protected CursorResult runInBackground(Object... params) throws Exception {

            MangaSource loadedSource = (MangaSource)params[0];
            CursorResult results = null;

            MangaLatestFragment fragment = (MangaLatestFragment) getFragment();

            if (fragment != null && fragment.getActivity() != null) {
                fragment.logger.info("MangaLatestFragment", "source = " + fragment.source.getSourceName());
                fragment.logger.info("MangaLatestFragment", "country = " + ServiceAccessors.getAppCountry());
                fragment.logger.info("MangaLatestFragment", "status = " + SortPrefs.getStatusFilter());
                fragment.logger.info("MangaLatestFragment", "sort = " + SortPrefs.getLatestSortBy());
                fragment.logger.info("MangaLatestFragment", "query = " + fragment.query);

                ServiceAccessors.getCacheManager().getMangaUpdates(loadedSource.getId(), ServiceAccessors.getAppCountry());

                results = ServiceAccessors.getCacheManager().getLatestMangaPage(
                        fragment.source.getId(),
                        ServiceAccessors.getAppCountry(),
                        false,
                        SortPrefs.getStatusFilter(),
                        SortPrefs.getLatestSortBy(),
                        fragment.query);
            }

            return results;
        }

        @Override
        protected void onError(Throwable e) {
            super.onError(e);

            MangaLatestFragment fragment = (MangaLatestFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.dismissProgressDialog();
                fragment.onLoadError(e);
                // The refresh guard is released only if the fragment is still attached.
                fragment.loading.set(false);
            }
        }

        @Override
        protected void onSuccess(CursorResult result) {
            super.onSuccess(result);

            MangaLatestFragment fragment = (MangaLatestFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.dismissProgressDialog();
                // Passes false so a refreshed page never triggers another refresh.
                fragment.onCursorLoaded(result.cursor, false);
                fragment.loading.set(false);
            }
        }
    }

    /**
     * Keeps only a weak reference, so delayed search messages don't keep a destroyed fragment
     * alive.
     */
    static class SearchHandler extends Handler {

        WeakReference<MangaLatestFragment> fragmentRef;

        public SearchHandler(MangaLatestFragment fragment) {
            super();
            fragmentRef = new WeakReference<MangaLatestFragment>(fragment);

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Drops any other queued search messages. A burst of keystrokes becomes one
                    // query when the first one fires, using the SearchView's text at that moment.
                    removeMessages(0);

                    MangaLatestFragment fragment = null;
                    if (fragmentRef != null)
                        fragment = fragmentRef.get();
                    if (fragment == null)
                        return;
                    if (fragment.getActivity() == null)
                        return;

                    if (fragment.getActivity().isFinishing())
                        return;

                    // Reads the live text instead of the value passed to onQueryTextChange, so the
                    // latest typing wins.
                    String query = fragment.searchView.getQuery().toString();
                    if (TextUtils.isEmpty(query))
                        query = null;
                    fragment.queryData(query);
                    break;
            }
        }

    }

    SearchHandler searchHandler = new SearchHandler(this);

    /**
     * Pairs a loaded cursor with refreshOnEmpty. onCursorLoaded receives that flag as doRefresh
     * and uses it to start a follow-up refresh when not searching.
     */
    public static class CursorResult {
        public Cursor cursor;
        public boolean refreshOnEmpty;

        public CursorResult(Cursor cursor, boolean refreshOnEmpty) {
            this.cursor = cursor;
            this.refreshOnEmpty = refreshOnEmpty;
        }
    }
}

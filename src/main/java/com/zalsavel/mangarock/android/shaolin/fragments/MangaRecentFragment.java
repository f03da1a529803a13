/*
 * Shows the user's recently read manga as a searchable list backed by a Cursor from the manga
 * service. onResume and each search change call loadData, which starts the loader the first time
 * and restarts it after that. CursorLoadTask then runs queryRecentCursor with the current query
 * field. onCursorLoaded swaps the cursor into ReadHistoryAdapter, picks a placeholder, updates the
 * count text and background, and reports the count to countCallback. Tapping a row saves its read
 * time through ReadTimeUpdateTask and opens PhotoViewer at the saved chapter and page, and the
 * options menu offers search and edit only while the list has rows.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.shaolin.screens.EditRecentActivity;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import java.lang.ref.WeakReference;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.NetworkChecker;
import unnamed.ReaderInfo;
import unnamed.ReadHistoryAdapter;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;

public class MangaRecentFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    private ReadHistoryAdapter adapter;
    private ListView listView;
    private TextView countText;
    SearchView searchView;
    /**
     * Current search text, or null for no filter; onQueryTextChange stores null instead of empty
     * text, and CursorLoadTask passes this value to queryRecentCursor.
     */
    private String query;
    /**
     * False until the first cursor arrives; loadData reads it to choose between initLoader and
     * restartLoader.
     */
    private boolean loaded;
    private View emptyPlaceholder;
    private View emptyPlaceholderLandscape;
    private View notFoundPlaceholder;
    /**
     * Receives the row count after each load, or (false, 0) after a load error; both calls are
     * skipped while it is null.
     */
    private MangaRecentFragment.CountCallback countCallback;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onCursorLoaded(loader, cursor);
    }

    public static MangaRecentFragment newInstance() {
        return new MangaRecentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.recent_manga_fragment, container, false);
        setHasOptionsMenu(true);

        this.emptyPlaceholder = root.findViewById(R.id.empty_placeholder);
        this.emptyPlaceholderLandscape = root.findViewById(R.id.empty_placeholder_landscape);
        this.notFoundPlaceholder = root.findViewById(R.id.not_found_placeholder);
        this.listView = (ListView) root.findViewById(R.id.listView);
        this.listView.setOnItemClickListener(this);
        this.countText = (TextView) root.findViewById(R.id.count);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with a null cursor, so rows appear only after onCursorLoaded swaps
        // one in.
        adapter = new ReadHistoryAdapter(getActivity(), R.layout.recent_manga_item, null, 0);
        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads, so once the first load is done each return to this screen reruns
        // the query through restartLoader.
        loadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        getActivity().setTitle(R.string.actionbar_title_Recent);
        menu.clear();

        menuInflater.inflate(R.menu.edit_search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem editHistoryMenu = menu.findItem(R.id.action_edit);

        searchView = (SearchView) searchItem.getActionView();
        // Search and edit stay hidden, and the search listeners are not attached, while the
        // adapter is missing or empty. onCursorLoaded invalidates the menu so this check runs
        // again after each load.
        if (adapter != null && adapter.getCount() > 0) {
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } else {
            searchItem.setVisible(false);
            editHistoryMenu.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_edit:
                startActivityWithExtras(EditRecentActivity.class);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while no open cursor is attached, for example after onLoaderReset has
        // cleared it.
        if (adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed()) {
            return;
        }

        // Unless the connection check returns 1, a toast is shown and nothing is opened.
        if (NetworkChecker.getConnectionState(true, true) != 1) {
            Toast.makeText(App.getContext(), R.string.connect_internet_to_read_manga, Toast.LENGTH_LONG).show();
            return;
        }

        Cursor cursor = adapter.getCursor();
        // The adapter shares this cursor, so its position is saved here and restored at the end,
        // after the tapped row has been read.
        int originalPosition = cursor.getPosition();

        cursor.moveToPosition(position);

        RecentManga recentManga = RecentManga.fromCursor(cursor);
        // The read time is saved by a background task; the viewer opens without waiting for it.
        updateReadTime(recentManga);

        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();

        MangaSource source;

        // A failed source lookup is logged and treated as having no source, so the viewer still
        // opens with the name "Unknown".
        try {
            source = ServiceAccessors.getSourceService().getSourceById(recentManga.getSourceId());
        } catch (Exception e) {
            e.printStackTrace();
            source = null;
        }

        String sourceName = source != null ? source.getSourceName() : "Unknown";
        activity.startActivityWithExtras(PhotoViewer.class, "reader_info", new ReaderInfo(sourceName, recentManga.getChapId(), recentManga.getMangaId(), recentManga.getSourceId(), recentManga.getCurrentPage(), true));

        cursor.moveToPosition(originalPosition);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoadTask(this);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

        // A null or empty cursor shows the empty placeholder when there is no search and the
        // not-found placeholder when there is one. For example, query "abc" with zero rows shows
        // notFoundPlaceholder.
        if (cursor == null || cursor.getCount() == 0) {
            if (TextUtils.isEmpty(query))
                showEmptyPlaceholder();
            else
                showNotFound();
        } else
            hideAllPlaceholders();

        // A null cursor is still reported as a successful load with count 0.
        if (countCallback != null)
            countCallback.onCountUpdated(true, cursor != null ? cursor.getCount() : 0);

        // Once set, loadData uses restartLoader, so later refreshes run the query again instead
        // of reusing the last result.
        loaded = true;
        adapter.swapCursor(cursor);
        updateCountText();
        updateListBackground();
        // The menu is rebuilt only while the search view is collapsed, because onCreateOptionsMenu
        // clears the menu and inflates a new SearchView that would replace the one the user is
        // typing in.
        if (searchView != null && searchView.isIconified())
            getActivity().invalidateOptionsMenu();

        hideLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation, a visible empty placeholder is shown again so the variant for the new
        // orientation appears.
        if (emptyPlaceholder.getVisibility() == View.VISIBLE || emptyPlaceholderLandscape.getVisibility() == View.VISIBLE) {
            showEmptyPlaceholder();
        }
    }

    void showEmptyPlaceholder() {
        notFoundPlaceholder.setVisibility(View.GONE);
        // Exactly one of the two empty views ends up visible, chosen by the current orientation,
        // and the not-found view is always hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            emptyPlaceholder.setVisibility(View.GONE);
            emptyPlaceholderLandscape.setVisibility(View.VISIBLE);
        } else {
            emptyPlaceholder.setVisibility(View.VISIBLE);
            emptyPlaceholderLandscape.setVisibility(View.GONE);
        }
    }

    void showNotFound() {
        emptyPlaceholder.setVisibility(View.GONE);
        emptyPlaceholderLandscape.setVisibility(View.GONE);
        notFoundPlaceholder.setVisibility(View.VISIBLE);
    }

    void hideAllPlaceholders() {
        emptyPlaceholder.setVisibility(View.GONE);
        emptyPlaceholderLandscape.setVisibility(View.GONE);
        notFoundPlaceholder.setVisibility(View.GONE);
    }

    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.changeCursor(null);
    }

    public void onLoadError(Throwable throwable) {
        // Reports the failure as (false, 0) and clears the loading indicator; the list keeps
        // whatever cursor it already had.
        logger.error("RecentMangaCursorFragment", throwable.getMessage());

        if (countCallback != null)
            countCallback.onCountUpdated(false, 0);

        hideLoading();
    }

    @Override
    public void loadData() {
        super.loadData();

        // Loading is skipped when the fragment has no activity, the activity is finishing or the
        // fragment is being removed. Loader id 0 is the only id used, so restartLoader replaces
        // the previous query's loader.
        if (getActivity() != null && !getActivity().isFinishing() && !isRemoving()) {
            if (!loaded)
                getLoaderManager().initLoader(0, null, this);
            else
                getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void queryData(String query) {
        super.queryData(query);

        // CursorLoadTask reads this field on its loader thread, so it must be set before
        // loadData.
        this.query = query;
        loadData();
    }

    private void updateCountText() {
        Cursor cursor = adapter.getCursor();

        // A null cursor and an empty cursor both show the "nothing" text; otherwise the count is
        // put into the format string.
        if (cursor == null) {
            countText.setText(getResources().getString(R.string.manga_recent_count_Nothing));
        } else {
            int count = cursor.getCount();

            if (count <= 0)
                countText.setText(getResources().getString(R.string.manga_recent_count_Nothing));
            else {
                countText.setText(String.format(getResources().getString(R.string.manga_recent_count_format), count));
            }
        }
    }

    private void updateListBackground() {
        if (adapter != null) {
            // The background colour follows the parity of the row count: 4 rows give list_item_bg
            // and 3 rows give list_alternate_bg.
            if (adapter.getCount() % 2 == 0) {
                listView.setBackgroundColor(getResources().getColor(R.color.list_item_bg));
            } else {
                listView.setBackgroundColor(getResources().getColor(R.color.list_alternate_bg));
            }
        }
    }

    private void updateReadTime(RecentManga recentManga) {
        new ReadTimeUpdateTask(this).start(recentManga);
    }

    public interface CountCallback {
        public void onCountUpdated(boolean success, int count);
    }

    static class CursorLoadTask extends ActivityCursorLoader {
        /**
         * A weak reference keeps the loader from holding the fragment alive. Once the fragment is
         * gone or detached, loadCursor returns null, which onCursorLoaded treats as an empty
         * result.
         */
        private WeakReference<MangaRecentFragment> fragmentRef;

        public CursorLoadTask(MangaRecentFragment fragment) {
            super(fragment.getActivity());
            this.fragmentRef = new WeakReference<MangaRecentFragment>(fragment);
        }

        @Override
        public Cursor loadCursor() throws Exception {
            Cursor result;
            MangaRecentFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {

                result = ServiceFactory.getInstance().getMangaService().queryRecentCursor(fragment.query);
            } else {
                result = null;
            }

            return result;
        }

        @Override
        public void onLoadError(Throwable e) {
            super.onLoadError(e);

            MangaRecentFragment fragment = fragmentRef.get();
            // The error is forwarded only while the fragment is still attached to an activity.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.onLoadError(e);
            }
        }
    }

    static class ReadTimeUpdateTask extends ActivityAsyncTask {
        public ReadTimeUpdateTask(MangaRecentFragment fragment) {
            super(fragment);
        }

        @Override
        public Object runInBackground(Object... args) throws Exception {
            return saveReadTime(args);
        }

        public Boolean saveReadTime(Object... params) throws Exception {
            // params[0] must be the RecentManga passed to start. Its read time is set to the
            // current milliseconds and saved, and if save throws the exception goes to onError
            // instead of returning true.
            RecentManga recentManga = (RecentManga) params[0];
            recentManga.setReadTime(System.currentTimeMillis());
            recentManga.save();

            return true;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            // A failure is only logged, and only while the fragment is still attached.
            MangaRecentFragment fragment = (MangaRecentFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.logger.log(e.getMessage());
            }
        }
    }

    public void focusList() {
        listView.requestFocus();
    }

    @Override
    public boolean onClose() {
        // Setting an empty query fires onQueryTextChange, which resets the filter. Returning true
        // tells SearchView that this listener has handled the close.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hides the keyboard and moves focus to the list; returning false lets SearchView also run
        // its default submit handling.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        focusList();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        String text = TextUtils.isEmpty(newText) ? null : newText;

        // The query reruns only when the normalised text differs from the current one. For
        // example, query null with text "" becomes null and triggers nothing, while query "ab"
        // with text "abc" calls queryData("abc").
        if ((query == null && text != null) || (query != null && !query.equals(text))) {
            queryData(text);
        }
        return true;
    }

}

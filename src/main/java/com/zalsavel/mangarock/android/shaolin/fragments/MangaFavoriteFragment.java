/*
 * Lists the user's favorite manga with a search box, empty and not-found placeholders, and a menu
 * to refresh or edit favorites. loadData drives FavoritesLoader through the LoaderManager, and the
 * loader queries favorites with the fragment's current query. showFavorites then updates the
 * placeholders, reports the count to a CountListener, swaps the cursor into FavoriteListAdapter,
 * recolours the list and rebuilds the menu. Typing in the SearchView stores a new query and
 * restarts the loader. Refresh, or an OK result from the edit screen, runs SyncFavoritesTask,
 * which syncs favorites in the background and reloads the list when it succeeds.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.app.Activity;
import android.content.Context;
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

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.shaolin.screens.EditFavoriteActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaInfoActivity;

import java.lang.ref.WeakReference;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.FavoriteListAdapter;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;

public class MangaFavoriteFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
        SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    public static MangaFavoriteFragment newInstance() {
        return new MangaFavoriteFragment();
    }

    private ListView listView;
    private FavoriteListAdapter adapter;
    private TextView countView;
    private View emptyPlaceholder;
    private View emptyPlaceholderLandscape;
    private View notFoundPlaceholder;
    SearchView searchView;
    /**
     * Current search text, null when the search box is empty; FavoritesLoader passes it to the
     * favorites query.
     */
    private String query;
    private CountListener countListener;

    /**
     * Told after every finished load with true and the row count, and with false and 0 when
     * loading fails.
     */
    public interface CountListener {
        void onCountChanged(boolean success, int count);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        showFavorites(loader, cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manga_favorite_fragment, container, false);
        setHasOptionsMenu(true);

        emptyPlaceholder = view.findViewById(R.id.empty_placeholder);
        emptyPlaceholderLandscape = view.findViewById(R.id.empty_placeholder_landscape);
        notFoundPlaceholder = view.findViewById(R.id.not_found_placeholder);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        countView = (TextView) view.findViewById(R.id.count);
        countView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().setTitle(R.string.actionbar_title_Favorites);
        // Existing items are cleared first, so each rebuild starts from the freshly inflated menu.
        menu.clear();

        inflater.inflate(R.menu.edit_search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        MenuItem editItem = menu.findItem(R.id.action_edit);
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        searchView = (SearchView) searchItem.getActionView();

        // Search and edit are offered only when the adapter has rows; the menu is rebuilt after
        // loads, so these items follow the latest count.
        if (adapter != null && adapter.getCount() > 0) {
            refreshItem.setVisible(true);

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } else {
            searchItem.setVisible(false);
            editItem.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSuccess = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshLatestUpdates();
                break;
            case R.id.action_edit:
                // Request code 1 is the one onActivityResult answers with a refresh.
                startActivityForResultWithExtras(1, EditFavoriteActivity.class);
                break;
            default:
                isSuccess = super.onOptionsItemSelected(item);
        }
        return isSuccess;
    }

    private void refreshLatestUpdates() {
        // SyncFavoritesTask dismisses this dialog on success or error, as long as the activity is
        // not finishing.
        showProgressDialog("", getString(R.string.manga_list_dialog_Loading_Latest_Updates));
        new SyncFavoritesTask(this).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // request code of the edit favorites screen
                case 1:
                    refreshLatestUpdates();
                    break;
                default :
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
            Cursor cursor = adapter.getCursor();
            int oldPos = cursor.getPosition();
            // The list position is converted with getCursorPosition rather than used as a cursor
            // index, and the cursor's old position is restored afterwards because the adapter
            // reads from the same cursor.
            cursor.moveToPosition(adapter.getCursorPosition(position));
            int mangaId = cursor.getInt(cursor.getColumnIndex("_id"));
            int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
            ((BaseMRFragmentActivity) getActivity()).startActivityWithExtras(MangaInfoActivity.class,
                    "manga_id", mangaId, "source_id", sourceId, "current_tab", "chapters");
            cursor.moveToPosition(oldPos);
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new FavoritesLoader(this);
    }

    public void showFavorites(Loader<Cursor> loader, Cursor cursor) {
        // With no rows, the placeholder depends on search state: an empty query shows the empty
        // placeholder, and any other query shows not-found.
        if (cursor == null || cursor.getCount() == 0) {
            if (TextUtils.isEmpty(query)) {
                showEmptyPlaceholder();
            } else {
                showNotFoundPlaceholder();
            }
        } else {
            hidePlaceholders();
        }

        if (countListener != null) {
            countListener.onCountChanged(true, cursor.getCount());
        }

        // dataLoaded, from the base fragment, is false until the first load builds the adapter;
        // later loads only swap cursors, and loadData uses the same flag to choose initLoader or
        // restartLoader.
        if (!dataLoaded) {
            adapter = new FavoriteListAdapter(getActivity(), cursor);
            listView.setAdapter(adapter);
            dataLoaded = true;
        } else {
            adapter.swapCursor(cursor);
        }
        updateListBackground();

        // Rebuilding the menu re-inflates the search item, so it is done only while the search
        // view is collapsed. This keeps an active search open. A load that ends before the first
        // `onCreateOptionsMenu` has no menu to rebuild.
        if (searchView != null && searchView.isIconified()) {
            getActivity().invalidateOptionsMenu();
        }

        hideLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied only while an empty placeholder is showing, so the portrait or landscape
        // variant matches the new orientation; the list and not-found states are left as they are.
        if (emptyPlaceholder.getVisibility() == View.VISIBLE || emptyPlaceholderLandscape.getVisibility() == View.VISIBLE) {
            showEmptyPlaceholder();
        }
    }

    void showEmptyPlaceholder() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            emptyPlaceholder.setVisibility(View.GONE);
            emptyPlaceholderLandscape.setVisibility(View.VISIBLE);
        } else {
            emptyPlaceholder.setVisibility(View.VISIBLE);
            emptyPlaceholderLandscape.setVisibility(View.GONE);
        }
    }

    void showNotFoundPlaceholder() {
        emptyPlaceholder.setVisibility(View.GONE);
        emptyPlaceholderLandscape.setVisibility(View.GONE);
        notFoundPlaceholder.setVisibility(View.VISIBLE);
    }

    void hidePlaceholders() {
        emptyPlaceholder.setVisibility(View.GONE);
        emptyPlaceholderLandscape.setVisibility(View.GONE);
        notFoundPlaceholder.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    public void showError(Throwable error) {
        logger.error("MangaFavoriteFragment", error.getMessage());
        if (countListener != null) {
            countListener.onCountChanged(false, 0);
        }
        hideLoading();
    }

    @Override
    public void loadData() {
        super.loadData();

        // Skipped while the activity is finishing or the fragment is being removed; otherwise
        // initLoader is used the first time and restartLoader afterwards, so the current query
        // runs again.
        if (getActivity() != null && !getActivity().isFinishing() && !isRemoving()) {
            if (!dataLoaded) {
                getLoaderManager().initLoader(0, null, this);
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public void queryData(String query) {
        super.queryData(query);
        // The query is stored before loadData because the loader reads it from the fragment.
        this.query = query;
        loadData();
    }

    private void updateListBackground() {
        if (adapter != null) {
            // The background follows the parity of the data count: 4 rows use list_item_bg and 3
            // use list_alternate_bg.
            if (adapter.getDataCount() % 2 == 0) {
                listView.setBackgroundColor(getResources().getColor(R.color.list_item_bg));
            } else {
                listView.setBackgroundColor(getResources().getColor(R.color.list_alternate_bg));
            }
        }
    }

    public void focusList() {
        listView.requestFocus();
    }

    @Override
    public boolean onClose() {
        // Clearing the text fires onQueryTextChange with empty text, which reloads the unfiltered
        // list; returning true tells SearchView the close was handled, so it does not collapse
        // itself.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery(null, true);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        focusList();

        // Returning false lets SearchView run its default submit handling as well; filtering has
        // already happened as the text changed.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Empty text counts as no query, and a reload runs only when the result differs from the
        // stored query. For example, query "ab" with newText "" becomes null, which differs from
        // "ab", so queryData(null) reloads all favorites; a null query with "" does nothing.
        if (TextUtils.isEmpty(newText)) {
            newText = null;
        }
        if ((query != null || newText != null) && (query == null || !query.equals(newText))) {
            queryData(newText);
        }
        return true;
    }

    static class FavoritesLoader extends ActivityCursorLoader {
        private WeakReference<MangaFavoriteFragment> fragmentRef;
        public FavoritesLoader(MangaFavoriteFragment fragment) {
            super(fragment.getActivity());
            fragmentRef = new WeakReference<MangaFavoriteFragment>(fragment);
        }

        @Override
        public Cursor loadCursor() throws Exception {
            Cursor cursor = null;
            MangaFavoriteFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                // fragment.query is read when the load runs, so it reflects the latest queryData
                // call.
                cursor = ServiceFactory.getInstance().getMangaService().queryFavoritesCursor(fragment.query);
            }
            return cursor;
        }

        @Override
        public void onLoadError(Throwable exception) {
            super.onLoadError(exception);
            MangaFavoriteFragment fragment = fragmentRef.get();
            // Errors reach showError only while the fragment is still attached to an activity.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.showError(exception);
            }
        }
    }

    static class SyncFavoritesTask extends ActivityAsyncTask {
        @Override
        public void onSuccess(Object result) {
            // Success is routed through onSyncSucceeded, which calls the base onSuccess and then
            // reloads.
            onSyncSucceeded((Void) result);
        }

        @Override
        public Object runInBackground(Object... parameters) throws Exception {
            return syncFavorites(parameters);
        }

        public SyncFavoritesTask(MangaFavoriteFragment fragment) {
            super(fragment);
        }

        public Void syncFavorites(Object... parameters) throws Exception {
            ServiceAccessors.getCacheManager().syncFavorites();
            // Returns null because the sync has no result; the reload happens in onSyncSucceeded.
            return null;
        }

        public void onSyncSucceeded(Void result) {
            super.onSuccess(result);
            MangaFavoriteFragment fragment = (MangaFavoriteFragment) getFragment();
            // Dismissing the dialog and reloading are skipped if the fragment is gone or its
            // activity is finishing.
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.dismissProgressDialog();
                fragment.loadData();
            }
        }

        @Override
        public void onError(Throwable exception) {
            super.onError(exception);
            MangaFavoriteFragment fragment = (MangaFavoriteFragment)getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.dismissProgressDialog();
                // A failed sync leaves the list unchanged and only shows a short toast.
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.favorite_sync_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}

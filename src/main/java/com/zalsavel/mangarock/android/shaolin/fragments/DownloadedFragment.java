/*
 * Shows the downloaded manga list, filtered by the search text, and reloads it when a download
 * task completes. A loader made in onCreateLoader reads queryText through a weak reference and
 * asks the manga service for a cursor. onLoadFinished hands that cursor to onCursorLoaded, which
 * picks the empty, not-found or list view, creates or updates the adapter and rebuilds the menu.
 * Search callbacks and DownloadReceiver events both end in loadData, which calls initLoader the
 * first time and restartLoader after that, depending on the dataLoaded flag. Tapping a row opens
 * that manga's chapters, and the edit action opens the edit screen.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.content.Context;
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

import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.EditDownloadedActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaInfoActivity;

import java.lang.ref.WeakReference;

import unnamed.ActivityCursorLoader;
import unnamed.DownloadedMangaAdapter;
import unnamed.ServiceFactory;

public class DownloadedFragment extends BaseMRDataFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		SearchView.OnCloseListener, SearchView.OnQueryTextListener,
		DownloadReceiver.TaskCompleteListener {

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onCursorLoaded(loader, cursor);
	}

	public static DownloadedFragment newInstance() {
		return new DownloadedFragment();
	}

	/**
	 * Current filter, or null when the search box is empty. The loader reads it each time it
	 * loads, so a change takes effect only at the next loadData.
	 */
	String queryText;

	/**
	 * Set each time the options menu is built, so it is null until then and becomes a new view on
	 * each rebuild.
	 */
	SearchView searchView;

	private ListView listView;

	private DownloadedMangaAdapter adapter;

	private TextView countView;

	private DownloadedCountListener countListener;

	/**
	 * Shown instead of the list when a non-empty search finds no rows.
	 */
	private View notFoundPlaceholder;

	/**
	 * Placeholders for an empty library, one per orientation; showEmptyPlaceholder makes one of
	 * them visible and hides the other.
	 */
	private View emptyPlaceholderLandscape;

	private View emptyPlaceholder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens once per fragment instance. Because of it, onTaskComplete can
		// restart the loader while this fragment exists.
		DownloadReceiver.addListener(this);
	}

	@Override
	public void onDestroy() {
		DownloadReceiver.removeListener(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.downloaded_fragment,
				container, false);
		// Without this call, onCreateOptionsMenu does not run for this fragment.
		setHasOptionsMenu(true);
		notFoundPlaceholder = rootView
				.findViewById(R.id.not_found_placeholder);
		emptyPlaceholderLandscape = rootView
				.findViewById(R.id.empty_placeholder_landscape);
		emptyPlaceholder = rootView.findViewById(R.id.empty_placeholder);
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		countView = (TextView) rootView.findViewById(R.id.count);
		countView.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().setTitle(R.string.actionbar_title_Downloads);
		// The menu is cleared and inflated again on every rebuild, so each rebuild also creates a
		// fresh SearchView.
		menu.clear();
		inflater.inflate(R.menu.edit_search_menu, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		MenuItem menuItem = menu.findItem(R.id.action_edit);
		searchView = (SearchView) searchMenuItem.getActionView();
		// With no rows, search and edit are both hidden and the new SearchView gets no listeners.
		// The listeners are attached only when the list has at least one row, and onCursorLoaded
		// invalidates the menu so this check runs again after a load.
		if (adapter == null || adapter.getCount() <= 0) {
			searchMenuItem.setVisible(false);
			menuItem.setVisible(false);
		} else {
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the edit action is handled here; other items go to the base class, and its answer
		// is returned.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_edit:
			startActivityWithExtras(EditDownloadedActivity.class);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Ignores taps that come before the first load or after the cursor is released.
		if (adapter != null && adapter.getCursor() != null
				&& !adapter.getCursor().isClosed()) {
			Cursor cursor = adapter.getCursor();
			// The list shares this cursor with the adapter, so its position is saved, moved to the
			// tapped row through getCursorPosition, and restored once the row's values are read.
			int savedPosition = cursor.getPosition();
			cursor.moveToPosition(adapter.getCursorPosition(position));
			// Extras go as key and value pairs: the manga and source ids from the tapped row,
			// downloaded_mode 2 and the chapters tab.
			startActivityWithExtras(MangaInfoActivity.class,
					"manga_id",
					cursor.getInt(cursor.getColumnIndex("_id")),
					"source_id", cursor.getInt(cursor
							.getColumnIndex("source_id")),
					"downloaded_mode", 2, "current_tab",
					"chapters");
			cursor.moveToPosition(savedPosition);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// The id and args are not used; both paths in loadData use loader id 0.
		return new DownloadedCursorLoader(this);
	}

	/**
	 * Static and holding only a weak reference, so a pending load does not keep a destroyed
	 * fragment in memory.
	 */
	static class DownloadedCursorLoader extends ActivityCursorLoader {

		private WeakReference<DownloadedFragment> fragmentRef;

		public DownloadedCursorLoader(DownloadedFragment fragment) {
			super(fragment.getActivity());
			fragmentRef = new WeakReference<DownloadedFragment>(fragment);
		}

		@Override
		public Cursor loadCursor() throws Exception {
			DownloadedFragment fragment = fragmentRef.get();
			// Returns null once the fragment is collected or detached. queryText is read at load
			// time, so every restart uses the latest search.
			if (fragment != null && fragment.getActivity() != null) {
				return ServiceFactory.getInstance().getMangaService()
						.queryDownloadedMangaCursor(fragment.queryText);
			}
			return null;
		}

		@Override
		public void onLoadError(Throwable e) {
			super.onLoadError(e);
			DownloadedFragment fragment = fragmentRef
					.get();
			// Errors are forwarded only to a fragment that still has an activity.
			if (fragment != null && fragment.getActivity() != null) {
				fragment.onLoadError(e);
			}
		}
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		// An empty result means an empty library when there is no search text, and a failed search
		// otherwise. Example: queryText "abc" with 0 rows shows the not-found view.
		if (cursor == null || cursor.getCount() == 0) {
			if (TextUtils.isEmpty(queryText)) {
				showEmptyPlaceholder();
			} else {
				showNotFoundPlaceholder();
			}
		} else {
			hidePlaceholders();
		}
		if (countListener != null) {
			countListener.onCountChanged(this, true, cursor.getCount());
		}
		// The first result creates the adapter and later ones swap its cursor. The same flag picks
		// initLoader or restartLoader in loadData.
		if (!dataLoaded) {
			adapter = new DownloadedMangaAdapter(getActivity(), cursor);
			listView.setAdapter(adapter);
			dataLoaded = true;
		} else {
			adapter.swapCursor(cursor);
		}
		updateListBackground();
		// The menu is rebuilt only while the search view is collapsed. A rebuild clears the menu
		// and would replace the search view the user is typing in. The rebuild keeps the search
		// and edit items in step with whether rows exist.
		if (searchView != null && searchView.isIconified()) {
			getActivity().invalidateOptionsMenu();
		}
		hideLoading();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After rotation, a visible empty placeholder is shown again so the one for the new
		// orientation takes over. The not-found view does not depend on orientation.
		if (emptyPlaceholder.getVisibility() == View.VISIBLE
				|| emptyPlaceholderLandscape.getVisibility() == View.VISIBLE) {
			showEmptyPlaceholder();
		}
	}

	void showEmptyPlaceholder() {
		// The empty and not-found views never show together, so the not-found view is hidden
		// first.
		notFoundPlaceholder.setVisibility(View.GONE);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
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
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is discarding its cursor, so the adapter lets go of it; the adapter itself
		// stays for the next load.
		if (adapter != null) {
			adapter.changeCursor((Cursor) null);
		}
	}

	public void onLoadError(Throwable e) {
		// Only logs the error and hides the loading indicator; the list keeps what it showed
		// before.
		logger.log("DownloadedFragment", e.getMessage());
		hideLoading();
	}

	@Override
	public void loadData() {
		super.loadData();
		// Does no loader work once the activity is finishing or the fragment is being removed.
		// onTaskComplete can call this at any time while the fragment is registered.
		if (getActivity() != null && !getActivity().isFinishing()
				&& !isRemoving()) {
			// initLoader hands back the existing loader's result. After the first load,
			// restartLoader is needed to run the query again with the current queryText.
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
		// Set before loadData because the loader reads it.
		queryText = query;
		loadData();
	}

	public void requestListFocus() {
		listView.requestFocus();
	}

	private void updateListBackground() {
		if (adapter != null) {
			// The data count's parity picks the background: 4 rows gives list_item_bg, 5 rows
			// gives list_alternate_bg.
			if (adapter.getDataCount() % 2 == 0) {
				listView.setBackgroundColor(getResources().getColor(
						R.color.list_item_bg));
			} else {
				listView.setBackgroundColor(getResources().getColor(
						R.color.list_alternate_bg));
			}
		}
	}

	@Override
	public boolean onClose() {
		// Clearing a non-empty query sends empty text to onQueryTextChange, which resets the
		// filter to null and reloads. Returning true stops SearchView from running its own close
		// handling.
		if (!TextUtils.isEmpty(searchView.getQuery())) {
			searchView.setQuery(null, true);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Hides the keyboard and moves focus to the list. The filter was already applied as the
		// text changed, so returning false leaves SearchView's default submit handling in place.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		requestListFocus();
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text becomes null so that it compares equal to the cleared state.
		if (TextUtils.isEmpty(newText)) {
			newText = null;
		}
		// Reloads only when the text really changed, with null counted as a value: null to null
		// does nothing, "ab" to "abc" reloads, and "ab" to null reloads with no filter.
		if ((queryText != null || newText != null)
				&& (queryText == null || !queryText.equals(newText))) {
			queryData(newText);
		}
		return true;
	}

	/**
	 * Callback for the row count after a load; onCursorLoaded passes true and the cursor's count.
	 */
	public interface DownloadedCountListener {

		void onCountChanged(BaseMRFragment fragment, boolean dataAvailable,
				int count);
	}

	@Override
	public void onTaskComplete(int priority, int status, long taskId, int progress) {
		loadData();
	}

}

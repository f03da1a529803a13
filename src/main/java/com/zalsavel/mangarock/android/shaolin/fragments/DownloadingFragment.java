/*
 * Shows the download queue and refreshes it whenever a download task starts or completes.
 * DownloadReceiver events go through RefreshHandler, whose handleMessage calls loadData; loadData
 * starts the loader the first time and restarts it after that. The loader gets the queue cursor
 * from the manga service. onCursorLoaded then switches the placeholder for the current
 * orientation, creates or updates the adapter and rebuilds the menu. Tapping a row opens that
 * manga's download progress, and the edit action opens the queue editor.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.DownloadProgressActivity;
import com.zalsavel.mangarock.android.shaolin.screens.EditDownloadingActivity;

import java.lang.ref.WeakReference;

import unnamed.ActivityCursorLoader;
import unnamed.DownloadingMangaAdapter;
import unnamed.ServiceFactory;

public class DownloadingFragment extends BaseMRDataFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		DownloadReceiver.TaskCompleteListener,
		DownloadReceiver.TaskStartListener {

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onCursorLoaded(loader, cursor);
	}

	public static DownloadingFragment newInstance() {
		return new DownloadingFragment();
	}

	/**
	 * The no-argument Handler binds to the looper of the constructing thread. Events post here so
	 * loadData runs on that thread, whichever thread delivers them.
	 */
	final RefreshHandler refreshHandler = new RefreshHandler(this);

	private ListView listView;

	private DownloadingMangaAdapter adapter;

	private TextView countView;

	private DownloadingCountListener countListener;

	/**
	 * Placeholders for an empty queue, one per orientation; showEmptyPlaceholder makes exactly one
	 * of them visible.
	 */
	private View emptyPlaceholderLandscape;

	private View emptyPlaceholder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each cast names the listener interface to register under. The fragment implements both
		// interfaces, so a call without a cast would not say which one.
		DownloadReceiver.addListener((DownloadReceiver.TaskCompleteListener) this);
		DownloadReceiver
				.addListener((DownloadReceiver.TaskStartListener) this);
	}

	@Override
	public void onDestroy() {
		// Undoes both registrations from onCreate, one interface at a time, before the base class
		// is destroyed.
		DownloadReceiver.removeListener((DownloadReceiver.TaskCompleteListener) this);
		DownloadReceiver.removeListener((DownloadReceiver.TaskStartListener) this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.downloading_fragment, null);
		setHasOptionsMenu(true);
		emptyPlaceholder = rootView.findViewById(R.id.empty_placeholder);
		emptyPlaceholderLandscape = rootView
				.findViewById(R.id.empty_placeholder_landscape);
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
		getActivity().setTitle(R.string.actionbar_title_download_progress);
		menu.clear();
		inflater.inflate(R.menu.edit_search_menu, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		MenuItem menuItem = menu.findItem(R.id.action_edit);
		// Search is always hidden for the queue. Edit shows only when the queue has rows, and
		// onCursorLoaded rebuilds the menu after each load to check this again.
		searchMenuItem.setVisible(false);
		if (adapter == null || adapter.getCount() <= 0) {
			menuItem.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the edit action is handled here; other items go to the base class.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_edit:
			startActivityWithExtras(EditDownloadingActivity.class);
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
		if (adapter != null && adapter.getCursor() != null
				&& !adapter.getCursor().isClosed()) {
			Cursor cursor = adapter.getCursor();
			// The adapter keeps using the same cursor, so its position is saved and restored
			// around reading the tapped row.
			int savedPosition = cursor.getPosition();
			cursor.moveToPosition(adapter.getCursorPosition(position));
			// Extras go as key and value pairs: the manga's id and name from the row, and mode 0.
			startActivityWithExtras(DownloadProgressActivity.class,
					"manga_id",
					cursor.getInt(cursor.getColumnIndex("_id")),
					"manga_name",
					cursor.getString(cursor
							.getColumnIndex("name")),
					"mode",
					0);
			cursor.moveToPosition(savedPosition);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new DownloadingCursorLoader(this);
	}

	/**
	 * Static with a weak reference to the fragment, so a pending load does not hold the fragment.
	 * The queue query takes no filter.
	 */
	static class DownloadingCursorLoader extends ActivityCursorLoader {

		private WeakReference<DownloadingFragment> fragmentRef;

		public DownloadingCursorLoader(DownloadingFragment fragment) {
			super(fragment.getActivity());
			fragmentRef = new WeakReference<DownloadingFragment>(fragment);
		}

		@Override
		public Cursor loadCursor() throws Exception {
			DownloadingFragment fragment = fragmentRef.get();
			// Returns null when the fragment is gone or detached.
			if (fragment != null && fragment.getActivity() != null) {
				return ServiceFactory.getInstance().getMangaService()
						.queryDownloadQueueCursor();
			}
			return null;
		}

		@Override
		public void onLoadError(Throwable e) {
			super.onLoadError(e);
			DownloadingFragment fragment = fragmentRef
					.get();
			if (fragment != null && fragment.getActivity() != null) {
				fragment.onLoadError(e);
			}
		}
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		// A null or empty cursor shows the placeholder for the current orientation.
		if (cursor == null || cursor.getCount() == 0) {
			showEmptyPlaceholder();
		} else {
			hideEmptyPlaceholder();
		}
		if (countListener != null) {
			countListener.onCountChanged(this, true, cursor.getCount());
		}
		// The first result builds the adapter and sets the flag that makes loadData restart the
		// loader instead of initializing it; later results only swap the cursor.
		if (!dataLoaded) {
			adapter = new DownloadingMangaAdapter(getActivity(), cursor);
			listView.setAdapter(adapter);
			dataLoaded = true;
		} else {
			adapter.swapCursor(cursor);
		}
		updateListBackground();
		// No search view is shown here, so the menu is rebuilt after every load to recheck the
		// edit item.
		getActivity().invalidateOptionsMenu();
		hideLoading();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After rotation, a visible placeholder is swapped for the one that matches the new
		// orientation.
		if (emptyPlaceholder.getVisibility() == View.VISIBLE
				|| emptyPlaceholderLandscape.getVisibility() == View.VISIBLE) {
			showEmptyPlaceholder();
		}
	}

	void showEmptyPlaceholder() {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			emptyPlaceholder.setVisibility(View.GONE);
			emptyPlaceholderLandscape.setVisibility(View.VISIBLE);
		} else {
			emptyPlaceholder.setVisibility(View.VISIBLE);
			emptyPlaceholderLandscape.setVisibility(View.GONE);
		}
	}

	void hideEmptyPlaceholder() {
		emptyPlaceholder.setVisibility(View.GONE);
		emptyPlaceholderLandscape.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			// The adapter lets go of the cursor the loader is discarding.
			adapter.changeCursor((Cursor) null);
		}
	}

	public void onLoadError(Throwable e) {
		logger.log("DownloadingFragment", e.getMessage());
		// On failure the listener is told that no data is available, with a count of 0, and the
		// loading indicator is hidden.
		if (countListener != null) {
			countListener.onCountChanged(this, false, 0);
		}
		hideLoading();
	}

	@Override
	public void loadData() {
		super.loadData();
		// Skips loading once the activity is finishing or the fragment is being removed.
		if (getActivity() != null && !getActivity().isFinishing()
				&& !isRemoving()) {
			// After the first load, restartLoader is needed, because initLoader would return the
			// existing result instead of querying the queue again.
			if (!dataLoaded) {
				getLoaderManager().initLoader(0, null, this);
			} else {
				getLoaderManager().restartLoader(0, null, this);
			}
		}
	}

	private void updateListBackground() {
		if (adapter != null) {
			// The row count's parity picks the background: 2 rows gives list_item_bg, 3 gives
			// list_alternate_bg.
			if (adapter.getDataCount() % 2 == 0) {
				listView.setBackgroundColor(getResources().getColor(
						R.color.list_item_bg));
			} else {
				listView.setBackgroundColor(getResources().getColor(
						R.color.list_alternate_bg));
			}
		}
	}

	public interface DownloadingCountListener {

		void onCountChanged(BaseMRFragment fragment, boolean dataAvailable,
				int count);
	}

	/**
	 * Static with a weak reference, so queued messages do not keep the fragment alive. Messages
	 * that arrive after the fragment is collected, or while its activity is finishing, are
	 * dropped.
	 */
	static final class RefreshHandler extends Handler {

		WeakReference<DownloadingFragment> fragmentRef;

		public RefreshHandler(DownloadingFragment fragment) {
			super();
			fragmentRef = new WeakReference<DownloadingFragment>(
					fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			DownloadingFragment fragment = fragmentRef.get();
			if (fragment != null && fragment.getActivity() != null
					&& !fragment.getActivity().isFinishing()) {
				fragment.loadData();
			}
		}
	}

	@Override
	public void onTaskStart(int priority, int status, long taskId) {
		// Each event posts its own message with what 0, so a run of events causes one reload per
		// message.
		refreshHandler.sendEmptyMessage(0);
	}

	@Override
	public void onTaskComplete(int priority, int status, long taskId, int progress) {
		// A completion also changes the queue, so it triggers the same refresh; the event's fields
		// are not used.
		refreshHandler.sendEmptyMessage(0);
	}

}

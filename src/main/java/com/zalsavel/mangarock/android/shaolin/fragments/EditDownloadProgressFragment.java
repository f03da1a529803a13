/*
 * Lets the user pick rows from one manga's download-progress list and remove the chosen downloads.
 * setMangaId stores the id and reloads. The loader reads mangaId through a weak reference and
 * queries the download service. onCursorLoaded then builds the adapter in mode 1 or swaps its
 * cursor. Row taps and the tristate check-all box change the adapter's checked set, and
 * updateSelectionState keeps the action button and the counter in step. The action button runs
 * EditDeleteTask with the checked ids, which removes them through DownloadScheduler and then
 * finishes the activity whether the removal succeeds or fails.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.TristateCheckBox;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.DownloadScheduler;
import unnamed.DownloadProgressAdapter;
import unnamed.ServiceFactory;

public class EditDownloadProgressFragment extends BaseMRDataFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		AdapterView.OnItemClickListener {

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onCursorLoaded(loader, cursor);
	}

	private ListView listView;

	private DownloadProgressAdapter adapter;

	private TextView countView;

	private View bottomBar;

	private TextView selectedText;

	private TristateCheckBox checkAll;

	private ImageButton actionButton;

	/**
	 * The manga whose progress rows are listed. The loader reads it at load time, so it must be
	 * set before a load for that load to use it.
	 */
	private int mangaId;

	/**
	 * False until the first result arrives. It picks creating the adapter over swapping its
	 * cursor, and initLoader over restartLoader.
	 */
	private boolean cursorLoaded;

	private String filterText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.download_progress_fragment,
				container, false);
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		countView = (TextView) rootView.findViewById(R.id.count);
		countView.setVisibility(View.GONE);
		selectedText = (TextView) rootView.findViewById(R.id.selectedText);
		checkAll = (TristateCheckBox) rootView.findViewById(R.id.checkAll);
		checkAll.setOnClickListener(this);
		actionButton = (ImageButton) rootView.findViewById(R.id.actionBtn);
		actionButton.setOnClickListener(this);
		bottomBar = rootView.findViewById(R.id.bottomBar);
		bottomBar.setVisibility(View.VISIBLE);
		// Runs before any adapter exists, so the counter shows 0 and the action button starts
		// disabled.
		updateSelectionState();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the list shows downloads that changed while the screen was
		// hidden.
		reloadCursor();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter != null && adapter.getCursor() != null
				&& !adapter.getCursor().isClosed()) {
			Cursor cursor = adapter.getCursor();
			int savedPosition = cursor.getPosition();
			cursor.moveToPosition(adapter.getCursorPosition(position));
			((CheckBox) view.findViewById(R.id.item_check)).toggle();
			// The row's checkbox view and the adapter's checked state are both toggled, so they
			// match without redrawing the list.
			adapter.toggleItem(position);
			updateSelectionState();
			int checkedCount = adapter.getCheckedCount();
			// Any checked row puts check-all in state 2, and none puts it in 0. Only check-all
			// itself sets state 1, so checking every row one by one still leaves state 2.
			if (checkedCount > 0) {
				checkAll.setTristate(2);
			} else {
				checkAll.setTristate(0);
			}
			cursor.moveToPosition(savedPosition);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == actionButton) {
			// Shows a progress dialog, then passes the adapter's checked ids as the task's only
			// argument. The button is enabled only while at least one row is checked.
			showProgressDialog(0,
					R.string.download_progress_edit_dialog_title);
			new EditDeleteTask(this).start(new Object[] { adapter
					.getCheckedIds() });
		} else if (v == checkAll && adapter != null) {
			// Tristate cycle: 0 checks every item and moves to 1, while 1 or 2 unchecks every item
			// and moves to 0. Before the first load there is nothing to check.
			switch (checkAll.getTristate()) {
			case 0:
				adapter.setAllChecked(true);
				checkAll.setTristate(1);
				break;
			case 1:
				adapter.setAllChecked(false);
				checkAll.setTristate(0);
				break;
			case 2:
				adapter.setAllChecked(false);
				checkAll.setTristate(0);
				break;
			}
			// Every row's checked state may have changed, so the list is redrawn and the counter
			// updated.
			adapter.notifyDataSetChanged();
			updateSelectionState();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		return new EditCursorLoader(this);
	}

	/**
	 * Static with a weak reference to the fragment; loadCursor returns null when the fragment is
	 * gone or detached.
	 */
	static class EditCursorLoader extends ActivityCursorLoader {

		private WeakReference<EditDownloadProgressFragment> fragmentRef;

		public EditCursorLoader(EditDownloadProgressFragment fragment) {
			super(fragment.getActivity());
			fragmentRef = new WeakReference<EditDownloadProgressFragment>(
					fragment);
		}

		@Override
		public Cursor loadCursor() throws Exception {
			EditDownloadProgressFragment fragment = fragmentRef.get();
			if (fragment != null && fragment.getActivity() != null) {
				return ServiceFactory.getInstance().getDownloadService()
						.queryDownloadProgress(fragment.mangaId);
			}
			return null;
		}

		@Override
		public void onLoadError(Throwable e) {
			super.onLoadError(e);
			EditDownloadProgressFragment fragment = fragmentRef
					.get();
			if (fragment != null && fragment.getActivity() != null) {
				fragment.onLoadError(e);
			}
		}
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		// The first result creates the adapter in mode 1 and attaches it; later results only swap
		// the cursor.
		if (!cursorLoaded) {
			adapter = new DownloadProgressAdapter(getActivity(), cursor);
			adapter.setMode(1);
			listView.setAdapter(adapter);
			cursorLoaded = true;
		} else {
			adapter.swapCursor(cursor);
		}
		updateListBackground();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.changeCursor((Cursor) null);
		}
	}

	public void onLoadError(Throwable e) {
		// Only logs the error; the list and the views are left unchanged.
		logger.log("EditDownloadProgressFragment", e.getMessage());
	}

	public void reloadCursor() {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// Initializes the loader on first use and restarts it later, so mangaId is read again.
			if (!cursorLoaded) {
				getLoaderManager().initLoader(0, null, this);
			} else {
				getLoaderManager().restartLoader(0, null, this);
			}
		}
	}

	private void updateListBackground() {
		if (adapter != null) {
			// The row count's parity picks the background: 4 rows gives list_item_bg, 5 gives
			// list_alternate_bg.
			if (adapter.getCount() % 2 == 0) {
				listView.setBackgroundColor(getResources().getColor(
						R.color.list_item_bg));
			} else {
				listView.setBackgroundColor(getResources().getColor(
						R.color.list_alternate_bg));
			}
		}
	}

	private void updateSelectionState() {
		// Counts 0 while no adapter exists. The action button is enabled only for a count of at
		// least 1, and the counter text is built from the same count, for example 3.
		int count = adapter == null ? 0 : adapter.getCheckedCount();
		if (count == 0) {
			actionButton.setEnabled(false);
		} else {
			actionButton.setEnabled(true);
		}
		selectedText
				.setText(String.format(getString(
						R.string.download_progress_edit_count_selected, count)));
	}

	/**
	 * Removes downloads in the background and then closes the screen. getFragment may return null
	 * or a detached fragment by then, which is why each callback checks it.
	 */
	static class EditDeleteTask extends ActivityAsyncTask {

		public EditDeleteTask(EditDownloadProgressFragment fragment) {
			super(fragment);
		}

		@Override
		public Object runInBackground(Object... arguments) throws Exception {
			return deleteInBackground(arguments);
		}

		public Void deleteInBackground(Object... arguments) throws Exception {
			@SuppressWarnings("unchecked")
			List<Long> ids = (List<Long>) arguments[0];
			DownloadScheduler.getInstance()
					.removeDownloads(ids.toArray(new Long[ids.size()]));
			return null;
		}

		@Override
		public void onSuccess(Object data) {
			onDeleteFinished((Void) data);
		}

		public void onDeleteFinished(Void data) {
			// After the base success handling, dismisses the dialog and finishes the activity,
			// unless that activity is already finishing.
			super.onSuccess(data);
			EditDownloadProgressFragment fragment = (EditDownloadProgressFragment) getFragment();
			if (fragment != null && fragment.getActivity() != null
					&& !fragment.getActivity().isFinishing()) {
				fragment.dismissProgressDialog();
				fragment.getActivity().finish();
			}
		}

		@Override
		public void onError(Throwable e) {
			// A failed removal is logged, and the dialog and activity still close, the same exit
			// as on success.
			super.onError(e);
			EditDownloadProgressFragment fragment = (EditDownloadProgressFragment) getFragment();
			if (fragment != null && fragment.getActivity() != null) {
				fragment.logger.log("EditDownloadProgressFragment",
						e.getMessage());
				fragment.dismissProgressDialog();
				fragment.getActivity().finish();
			}
		}
	}

	public void setMangaId(int mangaId) {
		// Stored before reloadCursor, because the loader reads mangaId when it loads.
		this.mangaId = mangaId;
		reloadCursor();
	}

	public void setFilterText(String text) {
		filterText = text;
	}
}

/*
 * Lets the user check entries in the recent-reads list and delete them. A loader queries the
 * recent-manga cursor through the manga service, and onCursorLoaded puts it into the adapter and
 * refreshes the count text. Row clicks and the check-all box change the adapter's checked set, and
 * updateSelectionState keeps the delete button and the selected-count text in step with it. The
 * delete button starts a background task with the checked ids, which closes the screen when it
 * finishes. Both nested classes are static, reach the fragment through a weak reference or
 * getFragment, and check it and its activity before use.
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
import unnamed.ReadHistoryAdapter;
import unnamed.ServiceFactory;

/**
 * This fragment for edit recent read items
 */
public class EditRecentFragment extends BaseMRDataFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView listView;

	private TextView countView;
	private TextView selectedTextView;

	private TristateCheckBox checkAllBox;
	private ImageButton actionButton;

	private View bottomBarView;

	private ReadHistoryAdapter adapter;

	/**
	 * Set on the first delivered cursor; loadData uses it to call initLoader the first time and
	 * restartLoader afterwards, so every resume runs a fresh query.
	 */
	private boolean loaded;

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		onCursorLoaded(loader, cursor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.common_cursor_fragment,
				container, false);

		listView = (ListView) root.findViewById(R.id.listView);
		listView.setOnItemClickListener(this);

		countView = (TextView) root.findViewById(R.id.count);
		selectedTextView = (TextView) root.findViewById(R.id.selectedText);

		checkAllBox = (TristateCheckBox) root.findViewById(R.id.checkAll);
		checkAllBox.setOnClickListener(this);
		actionButton = (ImageButton) root.findViewById(R.id.actionBtn);
		actionButton.setOnClickListener(this);

		bottomBarView = root.findViewById(R.id.bottomBar);
		bottomBarView.setVisibility(View.VISIBLE);

		// The adapter is only created later in onActivityCreated, so this call counts zero
		// selections and starts with the delete button disabled.
		updateSelectionState();

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ReadHistoryAdapter(getActivity(),
				R.layout.recent_manga_item, null, 0);
		adapter.setMode(1);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the list reflects reads made while the screen was in the
		// background.
		loadData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks are ignored before any cursor arrives or after it has been closed.
		if (adapter == null || adapter.getCursor() == null
				|| adapter.getCursor().isClosed()) {
			return;
		}
		Cursor cursor = adapter.getCursor();
		// The adapter's shared cursor is moved to the clicked row for the toggle, and its old
		// position is restored at the end so the adapter finds it where it left it.
		int oldPosition = cursor.getPosition();
		cursor.moveToPosition(position);

		// Flips the row's own checkbox view as well as the adapter state, so the row updates
		// without notifyDataSetChanged.
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
		checkBox.toggle();
		adapter.toggleItem(position);
		updateSelectionState();
		// Any checked row gives state 2 and none gives 0; state 1 is set only by the check-all
		// click, so checking every row by hand still leaves state 2.
		if (adapter.getCheckedCount() > 0) {
			checkAllBox.setTristate(2);
		} else {
			checkAllBox.setTristate(0);
		}
		cursor.moveToPosition(oldPosition);
	}

	@Override
	public void onClick(View view) {
		if (view == actionButton) {
			this.showProgressDialog(0, R.string.manga_recent_dialog_title_Delete_Recent_Manga);
			// The checked ids travel as the single task parameter; runInBackground casts params[0]
			// to List<Object>.
			new DeleteRecentTask(this)
					.start(adapter.getCheckedIds());
		} else if (view == checkAllBox) {
			// State 0 checks everything and moves to 1; states 1 and 2 both clear everything and
			// move to 0, so a partly checked box clears the selection rather than completing it.
			switch (checkAllBox.getTristate()) {
			case 0:
				adapter.setAllChecked(true);
				checkAllBox.setTristate(1);
				break;
			case 1:
				adapter.setAllChecked(false);
				checkAllBox.setTristate(0);
				break;
			case 2:
				adapter.setAllChecked(false);
				checkAllBox.setTristate(0);
				break;
			}
			// Needed here because the row checkbox views were not touched directly.
			adapter.notifyDataSetChanged();
			updateSelectionState();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new RecentCursorLoader(this);
	}

	/**
	 * Reached through onLoadFinished; hides the loading indicator once the count is shown.
	 */
	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		loaded = true;
		adapter.swapCursor(cursor);
		updateCountText();
		this.hideLoading();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	public void onLoadError(Throwable error) {
		logger.log("EditRecentMangaFragment", error.getMessage());
		this.hideLoading();
	}

	@Override
	public void loadData() {
		if (!loaded) {
			getLoaderManager().initLoader(0, null, this);
		} else {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * With a null cursor or a count of zero the nothing text is shown; with 5 rows the count
	 * format string is filled with 5.
	 */
	private void updateCountText() {
		Cursor cursor = adapter.getCursor();
		if (cursor == null) {
			countView.setText(getResources().getString(
					R.string.manga_recent_count_Nothing));
		} else {
			int count = cursor.getCount();
			if (count <= 0) {
				countView.setText(getResources().getString(
						R.string.manga_recent_count_Nothing));
			} else {
				countView.setText(String.format(
						getResources()
								.getString(R.string.manga_recent_count_format),
						count));
			}
		}
	}

	/**
	 * The delete button is enabled only when at least one item is checked, so an empty delete
	 * cannot be started.
	 */
	private void updateSelectionState() {
		int selectedCount = adapter == null ? 0 : adapter.getCheckedCount();
		if (selectedCount == 0) {
			actionButton.setEnabled(false);
		} else {
			actionButton.setEnabled(true);
		}
		selectedTextView.setText(String.format(getString(
				R.string.manga_recent_edit_count_Selected, selectedCount)));
	}

	/**
	 * Holds the fragment only weakly so a pending load does not keep a destroyed fragment alive.
	 */
	static class RecentCursorLoader extends ActivityCursorLoader {

		private WeakReference<EditRecentFragment> fragmentRef;

		public RecentCursorLoader(EditRecentFragment frag) {
			super(frag.getActivity());
			this.fragmentRef = new WeakReference<EditRecentFragment>(frag);
		}

		@Override
		public Cursor loadCursor() throws Exception {
			EditRecentFragment frag = fragmentRef.get();
			// Returns null once the fragment is gone or detached, instead of querying for a screen
			// that no longer exists.
			if (frag != null && frag.getActivity() != null) {
				return ServiceFactory.getInstance().getMangaService()
						.queryRecentCursor(null);
			} else {
				return null;
			}
		}

		@Override
		public void onLoadError(Throwable error) {
			// The error goes to the fragment only while it is still attached to an activity.
			super.onLoadError(error);

			EditRecentFragment frag = fragmentRef.get();
			if (frag != null && frag.getActivity() != null) {
				frag.onLoadError(error);
			}
		}
	}

	static class DeleteRecentTask extends ActivityAsyncTask {

		public DeleteRecentTask(EditRecentFragment frag) {
			super(frag);
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		public Void runInBackground(Object... params) throws Exception {
			// The list built by getCheckedIds in onClick, handed straight to the service.
			List<Object> mangaIds = (List<Object>) params[0];
			ServiceFactory
					.getInstance()
					.getMangaService().deleteRecentMangas(mangaIds);
			return null;
		}

		@Override
		public void onSuccess(Object result) {
			// runInBackground always returns null, so this cast is of null.
			onDeleted((Void) result);
		}

		public void onDeleted(Void result) {
			super.onSuccess(result);

			EditRecentFragment frag = (EditRecentFragment) getFragment();
			if (frag == null || frag.getActivity() == null) {
				return;
			}
			frag.dismissProgressDialog();
			// After a delete the activity closes instead of reloading the list.
			frag.getActivity().finish();
		}

		@Override
		public void onError(Throwable error) {
			super.onError(error);

			EditRecentFragment frag = (EditRecentFragment) getFragment();
			if (frag == null || frag.getActivity() == null) {
				return;
			}
			frag.logger.log("EditRecentMangaFragment", error.getMessage());
			frag.dismissProgressDialog();
			// An error also closes the activity, after logging, so the user leaves the screen
			// either way.
			frag.getActivity().finish();
		}

	}
}

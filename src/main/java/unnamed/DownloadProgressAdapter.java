/*
 * Shows download progress rows, each with a chapter name, a percentage and a progress bar, under
 * headers taken from the "group_progress" column. bindView looks up the cursor column indexes on
 * first use and keeps them. Row selection is kept apart from the views, keyed by each row's _id.
 * toggleItem and setAllChecked write that selection, and getCheckedCount and getCheckedIds read it
 * back. Both writers read the id through idColumn, which only bindView fills in, so at least one
 * row must have been bound before they are called.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadProgressAdapter extends GroupedCursorAdapter {

	private static final Logger LOG = LoggerFactory.getLogger();
	
	/**
	 * Holds a row's child views on the row's tag, so findViewById runs once per inflated view and
	 * recycled rows reuse the lookups.
	 */
	static class ViewHolder {
		private CheckBox checkBox;
		private ProgressBar progressBar;
		private TextView titleView;
		private TextView percentView;
	}

	/**
	 * Column indexes start at -1 and are resolved from the first cursor bound. Any later cursor is
	 * assumed to have the same column layout.
	 */
	private int idColumn = -1;
	private int chapterNameColumn = -1;
	private int successColumn = -1;
	private int totalColumn = -1;

	/**
	 * Maps a row _id to its checked flag, and an id with no entry reads as unchecked. The cursor's
	 * row count is only a starting capacity.
	 */
	private LongSparseArray<Boolean> checkedStates;
	/**
	 * 0 means no choice mode and 1 means multiple choice. The field starts at 0.
	 */
	private int selectionMode;

	public DownloadProgressAdapter(Context context, Cursor cursor) {
		// The group column index is handed to GroupedCursorAdapter, and header rows use the
		// header_row_item layout.
		super(context, cursor, R.layout.header_row_item, cursor
				.getColumnIndex("group_progress"));
		checkedStates = new LongSparseArray<Boolean>(cursor.getCount());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return getInflater().inflate(R.layout.download_progress_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.checkBox = (CheckBox) view
					.findViewById(R.id.item_check);
			viewHolder.titleView = (TextView) view.findViewById(R.id.name);
			viewHolder.percentView = (TextView) view
					.findViewById(R.id.percent);
			viewHolder.progressBar = (ProgressBar) view
					.findViewById(R.id.progress);
			view.setTag(viewHolder);
		}

		// get cursor indexes
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		if (chapterNameColumn == -1) {
			chapterNameColumn = cursor
					.getColumnIndex("chapter_name");
		}
		if (successColumn == -1) {
			successColumn = cursor
					.getColumnIndex("success_requests");
		}
		if (totalColumn == -1) {
			totalColumn = cursor
					.getColumnIndex("total_requests");
		}

		viewHolder.titleView.setText(cursor.getString(chapterNameColumn));
		int total = cursor.getInt(totalColumn);
		int progress = 0;
		// A total of 0 gives 0% rather than dividing by zero.
		if (total == 0) {
			progress = 0;
		} else {
			// Integer math truncates: 7 of 9 requests gives 700 / 9 = 77%.
			progress = cursor.getInt(successColumn) * 100 / total;
		}

		viewHolder.percentView.setText(progress + "%");
		viewHolder.progressBar.setProgress(progress);

		// 1: multiple choice mode
		if (selectionMode == 1) {
			// Recycled views keep their old checkbox state, so the state is set from checkedStates
			// on every bind.
			long id = cursor.getLong(idColumn);
			boolean isChecked = checkedStates.get(id, false);
			viewHolder.checkBox.setChecked(isChecked);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
		}

		// Rows alternate backgrounds by cursor position, with even positions using bg_manga_list
		// and odd ones the alternate drawable.
		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}
	}

	@Override
	public String getGroupTitle(Object groupName) {
		String result;
		// The group value arrives as a String holding a number. Any number other than 0 or 1 gives
		// an empty title.
		switch (Integer.valueOf((String) groupName)) {
		case 0:
			result = context
					.getString(R.string.download_downloading_section_downloading);
			break;
		case 1:
			result = context
					.getString(R.string.download_downloading_section_queuing);
			break;
		default:
			result = "";
			break;
		}
		return result;
	}

	public void toggleItem(int listViewPosition) {
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}

		// List positions include header rows, so the position is mapped to a cursor row before the
		// id is read.
		cursor.moveToPosition(getCursorPosition(listViewPosition));
		long id = cursor.getLong(idColumn);
		boolean isChecked = checkedStates.get(id, false);
		// An id with no entry counts as unchecked, so its first toggle makes it checked.
		checkedStates.put(id, !isChecked);
	}

	public void setAllChecked(boolean isChecked) {
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		// Moving to -1 makes the first moveToNext land on row 0. The loop leaves the cursor past
		// its last row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(idColumn);
			checkedStates.put(id, isChecked);
		}
	}

	public int getCheckedCount() {
		int numberSelected = 0;
		// Entries set back to false stay in the map but are not counted.
		int count = checkedStates.size();
		for (int i = 0; i < count; i++) {
			if (checkedStates.valueAt(i)) {
				numberSelected++;
			}
		}
		return numberSelected;
	}

	public List<Object> getCheckedIds() {
		List<Object> checked = new ArrayList<Object>();
		int count = checkedStates.size();
		for (int i = 0; i < count; i++) {
			if (checkedStates.valueAt(i)) {
				// Keys come back boxed as Long values.
				checked.add(checkedStates.keyAt(i));
			}
		}
		return checked;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean result;
		// 0: no choice mode
		if (selectionMode == 0) {
			result = false;
		} else {
			result = super.isEnabled(position);
		}
		return result;
	}

	public void setMode(int mode) {
		// Nothing is refreshed here, so checkboxes change only when rows are next bound.
		selectionMode = mode;
	}
}

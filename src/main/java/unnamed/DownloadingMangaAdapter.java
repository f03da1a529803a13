/*
 * Lists manga that are downloading, grouped by the "total_queuing" column. Each row shows a name,
 * a thumbnail and the numbers of downloading and queued items. Header titles map group value 0 to
 * the downloading string and 1 to the queuing string. Column indexes are looked up on first bind
 * and kept. The checked flags are keyed by the int _id and driven by toggleItem and setAllChecked,
 * and getCheckedCount and getCheckedIds read them.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalsavel.mangarock.android.shaolin.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadingMangaAdapter extends GroupedCursorAdapter {

	/**
	 * Keeps each row's views and its AQuery instance on the view tag, so they are built once per
	 * inflated row.
	 */
	static class ViewHolder {
		AQuery bindingHelper;
		private CheckBox checkBox;
		private ImageView thumbnailView;
		private TextView titleView;
		private TextView downloadingView;
		private TextView queuingView;
	}

	/**
	 * Each index is -1 until the first bindView resolves it, and later cursors must share the same
	 * column layout.
	 */
	private int idColumn = -1;
	private int nameColumn = -1;
	private int thumbnailColumn = -1;
	private int downloadingColumn = -1;
	private int queuingColumn = -1;

	/**
	 * Maps an int row id to its checked flag, with missing ids treated as unchecked.
	 */
	private SparseBooleanArray checkedStates;
	/**
	 * 1 is multiple choice, and other values hide the checkboxes.
	 */
	private int selectionMode;

	public DownloadingMangaAdapter(Context context, Cursor cursor) {
		// Groups come from the total_queuing column, with header rows inflated from
		// header_row_item.
		super(context, cursor, R.layout.header_row_item, cursor
				.getColumnIndex("total_queuing"));
		checkedStates = new SparseBooleanArray(cursor.getCount());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return getInflater().inflate(R.layout.manga_downloading_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.bindingHelper = new AQuery(view);
			viewHolder.checkBox = (CheckBox) view
					.findViewById(R.id.item_check);
			viewHolder.thumbnailView = (ImageView) view
					.findViewById(R.id.item_thumbnail);
			viewHolder.titleView = (TextView) view.findViewById(R.id.item_title);
			viewHolder.downloadingView = (TextView) view
					.findViewById(R.id.item_num_downloads);
			viewHolder.queuingView = (TextView) view
					.findViewById(R.id.item_num_queue);
			view.setTag(viewHolder);
		}

		// get cursor indexes
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("name");
		}
		if (thumbnailColumn == -1) {
			thumbnailColumn = cursor.getColumnIndex("thumbnailUrl");
		}

		if (downloadingColumn == -1) {
			downloadingColumn = cursor
					.getColumnIndex("num_downloading");
		}
		if (queuingColumn == -1) {
			queuingColumn = cursor.getColumnIndex("num_queuing");
		}

		viewHolder.titleView.setText(cursor.getString(nameColumn));

		// The thumbnail loads through AQuery, shows the thumb_progress view meanwhile, and uses
		// broken_thumbnail_large on failure.
		viewHolder.bindingHelper.id(viewHolder.thumbnailView)
				.progress(R.id.thumb_progress)
				.image(cursor.getString(thumbnailColumn), true, true,
						0, R.drawable.broken_thumbnail_large);

		// Both counts are shown as plain integers, so a value of 0 displays "0".
		viewHolder.downloadingView.setText(String.valueOf(cursor
				.getInt(downloadingColumn)));
		viewHolder.queuingView.setText(String.valueOf(cursor
				.getInt(queuingColumn)));

		// 1: multiple choice mode
		if (selectionMode == 1) {
			// The state must be reapplied on every bind, because recycled views keep the last
			// checkbox state.
			int mangaId = cursor.getInt(idColumn);
			boolean isChecked = checkedStates.get(mangaId, false);
			viewHolder.checkBox.setChecked(isChecked);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
		}

		// Even cursor positions use bg_manga_list, and odd ones use bg_manga_list_alter.
		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}
	}

	@Override
	public String getGroupTitle(Object groupName) {
		String result;
		// The group value is a numeric String. Values other than 0 or 1 produce an empty header
		// title.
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

		// The list position counts header rows, so it is mapped to a cursor position first. This
		// relies on idColumn having been set by an earlier bindView.
		cursor.moveToPosition(getCursorPosition(listViewPosition));
		int mangaId = cursor.getInt(idColumn);
		boolean isChecked = checkedStates.get(mangaId, false);
		// A missing entry reads as false, so the first toggle marks the row checked.
		checkedStates.put(mangaId, !isChecked);
	}

	public void setAllChecked(boolean isChecked) {
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		// Rewinding to -1 makes moveToNext start at row 0, and the cursor ends past the last row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			int mangaId = cursor.getInt(idColumn);
			checkedStates.put(mangaId, isChecked);
		}
	}

	public int getCheckedCount() {
		int numberSelected = 0;
		int count = checkedStates.size();
		for (int i = 0; i < count; i++) {
			// Ids set to false stay stored but are skipped in the count.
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
				// Keys are returned boxed as Integer.
				checked.add(checkedStates.keyAt(i));
			}
		}
		return checked;
	}

	public void setMode(int mode) {
		// Takes effect only when rows are rebound.
		selectionMode = mode;
	}
}

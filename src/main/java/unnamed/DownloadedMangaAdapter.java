/*
 * Lists downloaded manga grouped by the "sourceName" column. Each row shows a title, a "downloaded
 * of total" subtitle and a thumbnail loaded through AQuery. Columns are resolved on first bind,
 * trying a second name when the first is absent, so cursors using either naming can be bound.
 * Selection is kept in a SparseBooleanArray keyed by the int manga id, and toggleItem,
 * setAllChecked, getCheckedCount and getCheckedIds work on it. Group headers show the source name
 * with its item count.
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

public class DownloadedMangaAdapter extends GroupedCursorAdapter {
	/**
	 * Caches the row's views and an AQuery bound to the row. Both are created once per inflated
	 * view and kept on its tag.
	 */
	static class ViewHolder {
		private CheckBox checkBox;
		private ImageView thumbnailView;
		private TextView titleView;
		private TextView subtitleView;
		AQuery bindingHelper;
	}

	/**
	 * Each index is -1 until bindView finds its column, and the first cursor bound fixes them for
	 * later binds.
	 */
	private int mangaIdColumn = -1;
	private int nameColumn = -1;
	private int downloadedColumn = -1;
	private int totalColumn = -1;
	private int thumbnailColumn = -1;

	/**
	 * Maps an int manga id to its checked flag, and an id with no entry reads as false.
	 */
	private SparseBooleanArray checkedStates;
	/**
	 * 1 shows checkboxes, and any other value hides them.
	 */
	private int selectionMode;

	public DownloadedMangaAdapter(Context context, Cursor cursor) {
		super(context, cursor, R.layout.header_row_item, cursor
				.getColumnIndex("sourceName"));
		checkedStates = new SparseBooleanArray(cursor.getCount());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return getInflater().inflate(R.layout.manga_downloaded_item, null);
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
			viewHolder.subtitleView = (TextView) view
					.findViewById(R.id.item_subtitle);
			view.setTag(viewHolder);
		}

		// get cursor indexes
		if (mangaIdColumn == -1) {
			// manga_id is preferred, and _id is the fallback when the cursor lacks it.
			mangaIdColumn = cursor
					.getColumnIndex("manga_id");
		}
		if (mangaIdColumn == -1) {
			mangaIdColumn = cursor.getColumnIndex("_id");
		}

		// manga_name is tried first, then name.
		if (nameColumn == -1) {
			nameColumn = cursor
					.getColumnIndex("manga_name");
		}
		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("name");
		}

		if (downloadedColumn == -1) {
			downloadedColumn = cursor.getColumnIndex("num_downloaded");
		}
		// total_chapters is tried first, then totalChapters.
		if (totalColumn == -1) {
			totalColumn = cursor
					.getColumnIndex("total_chapters");
		}
		if (totalColumn == -1) {
			totalColumn = cursor.getColumnIndex("totalChapters");
		}

		if (thumbnailColumn == -1) {
			thumbnailColumn = cursor.getColumnIndex("thumbnailUrl");
		}
		if (thumbnailColumn == -1) {
			thumbnailColumn = cursor.getColumnIndex("thumbnailUrl");
		}

		viewHolder.titleView.setText(cursor.getString(nameColumn));
		// The format receives the downloaded count, then the total, for example 3 and 12.
		viewHolder.subtitleView.setText(String.format(
				context.getString(R.string.download_downloaded_format),
				cursor.getInt(downloadedColumn), cursor.getInt(totalColumn)));
		// The thumbnail loads through AQuery, shows the thumb_progress view meanwhile, and uses
		// broken_thumbnail_large on failure.
		viewHolder.bindingHelper.id(viewHolder.thumbnailView)
				.progress(R.id.thumb_progress)
				.image(cursor.getString(thumbnailColumn), true, true,
						0, R.drawable.broken_thumbnail_large);

		// 1: multiple choice mode
		if (selectionMode == 1) {
			// The id is read as an int to match the SparseBooleanArray keys. Recycled views need
			// their checkbox reset from the map on each bind.
			int mangaId = cursor.getInt(mangaIdColumn);
			boolean isChecked = checkedStates.get(mangaId, false);
			viewHolder.checkBox.setChecked(isChecked);
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
		}

		// Even cursor positions get bg_manga_list, and odd ones the alternate background.
		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}
	}

	@Override
	public String getGroupTitle(Object groupName) {
		// The number shown in the title is what getGroupItemCount returns for this group.
		int itemCount = getGroupItemCount(groupName);
		// The group name is cast to String and formatted with its count, for example a source name
		// and 4.
		return String.format(
				context.getString(R.string.manga_downloaded_group_by_source_count_format),
				(String) groupName, itemCount);
	}

	public void toggleItem(int listViewPosition) {
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}

		// The list position includes headers, so it is converted to a cursor row before the manga
		// id is read.
		cursor.moveToPosition(getCursorPosition(listViewPosition));
		int mangaId = cursor.getInt(mangaIdColumn);
		boolean isChecked = checkedStates.get(mangaId, false);
		// An absent id reads as false, so the first toggle checks it.
		checkedStates.put(mangaId, !isChecked);
	}

	public void setAllChecked(boolean isChecked) {
		Cursor cursor = getCursor();
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		// Starting at -1 lets the loop visit row 0 first. The loop leaves the cursor after the
		// last row.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			int mangaId = cursor.getInt(mangaIdColumn);
			checkedStates.put(mangaId, isChecked);
		}
	}

	public int getCheckedCount() {
		int numberSelected = 0;
		int count = checkedStates.size();
		for (int i = 0; i < count; i++) {
			// Only true flags count, and ids unchecked later stay in the array as false.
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
				// Keys are added as boxed Integer values.
				checked.add(checkedStates.keyAt(i));
			}
		}
		return checked;
	}

	public void setMode(int mode) {
		// Only checkbox visibility changes, at the next bind. Row enabled state is left to the
		// superclass.
		selectionMode = mode;
	}
}

/*
 * Binds favorite manga under per-source group headers supplied by GroupedCursorAdapter. Each row
 * shows a thumbnail loaded with AQuery, the name, the author, the number of new chapters and, in
 * mode 1, a check box. Check state is keyed by _id. toggleItem receives a list position that
 * counts header rows and converts it with getCursorPosition before reading the id. getCheckedIds
 * reads the map directly, so it returns ids in ascending order and includes checked ids that are
 * no longer in the cursor.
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

public class FavoriteListAdapter extends GroupedCursorAdapter {
	private int mode;
	/**
	 * Maps manga _id to its checked flag. Unchecked ids stay in the map as false.
	 */
	private SparseBooleanArray checkedItems;

	private int idColumn = -1;
	private int nameColumn = -1;
	private int authorColumn = -1;
	private int thumbColumn = -1;
	private int newChaptersColumn = -1;
	private Context context;

	public FavoriteListAdapter(Context context, Cursor c) {
		// The group column index is taken from c, so c must be non-null and include sourceName.
		super(context, c, R.layout.header_row_item, c.getColumnIndex("sourceName"));
		checkedItems = new SparseBooleanArray(c.getCount());
		this.context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return getInflater().inflate(R.layout.manga_favorite_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.thumb = new AQuery(view);
			holder.checkBox = (CheckBox) view.findViewById(R.id.item_check);
			holder.thumbnailView = (ImageView) view.findViewById(R.id.item_thumbnail);
			holder.titleView = (TextView) view.findViewById(R.id.item_title);
			holder.authorView = (TextView) view.findViewById(R.id.item_author);
			holder.countView = (TextView) view.findViewById(R.id.item_count);
			view.setTag(holder);
		}

		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("manga_name");
		}
		if (authorColumn == -1) {
			authorColumn = cursor.getColumnIndex("author");
		}
		if (thumbColumn == -1) {
			thumbColumn = cursor.getColumnIndex("thumbnailUrl");
		}
		if (newChaptersColumn == -1) {
			newChaptersColumn = cursor.getColumnIndex("num_new_chapters");
		}

		// The two true flags turn on memory and file caching, 0 sets no target width, and the last
		// id is the image shown when loading fails.
		holder.thumb
		.id(holder.thumbnailView).progress(R.id.thumb_progress)
		.image(cursor.getString(thumbColumn), true,
				true, 0, R.drawable.broken_thumbnail_large);

		holder.titleView.setText(cursor.getString(nameColumn));
		holder.authorView.setText(cursor.getString(authorColumn));
		int count = cursor.getInt(newChaptersColumn);
		holder.countView.setText(count + "");
		// INVISIBLE rather than GONE keeps the badge's space, so rows with zero new chapters keep
		// the same layout.
		holder.countView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);

		if (mode == 1) {
			int id = cursor.getInt(idColumn);
			boolean checked = checkedItems.get(id, false);
			holder.checkBox.setChecked(checked);
			holder.checkBox.setVisibility(View.VISIBLE);

		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		// The parent getView has already moved the cursor to the data row, so header rows do not
		// shift the alternating pattern.
		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}

	}

	@Override
	public String getGroupTitle(Object value) {
		String name = (String) value;
		int count = getGroupItemCount(value);
		return String.format(context.getString(R.string.manga_favorite_group_by_source_count_format), name, count);
	}

	public void toggleItem(int position) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			// Example: with headers at list positions 0 and 4, list position 5 has two headers
			// before it, so it becomes cursor row 3.
			final int adjustedPosition = getCursorPosition(position);
			cursor.moveToPosition(adjustedPosition);
			int id = cursor.getInt(idColumn);
			boolean origin = checkedItems.get(id, false);
			checkedItems.put(id, !origin);
		}
	}

	public void setAllChecked(boolean isChecked) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(-1);

			int id;
			while (cursor.moveToNext()) {
				id = cursor.getInt(idColumn);
				checkedItems.put(id, isChecked);
			}
		}
	}

	public int getCheckedCount() {
		// Loop to count number of items checked
		int count = 0;
		// Counts only true values, because unchecked ids remain in the map.
		int length = checkedItems.size();

		for (int i = 0; i < length; ++i) {
			if (checkedItems.valueAt(i)) {
				++count;
			}
		}

		return count;
	}

	public List<Object> getCheckedIds() {
		// Collect ids of checked items
		List<Object> ids = new ArrayList<Object>();
		int length = checkedItems.size();

		for (int i = 0; i < length; i++) {
			if (checkedItems.valueAt(i)) {
				ids.add(checkedItems.keyAt(i));
			}
		}

		return ids;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	static class ViewHolder {
		AQuery thumb;
		CheckBox checkBox;
		ImageView thumbnailView;
		TextView titleView;
		TextView authorView;
		TextView countView;

		private ViewHolder() {}
	}

}

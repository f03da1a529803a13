/*
 * Binds chapter rows from a cursor to list items that show the title, a "NEW" marker for ids
 * passed to setNewIds and, in mode 1, a check box. Outside mode 1 the title color shows the read
 * flag instead. Check state is keyed by each row's _id, so toggleItem, setAllChecked and the
 * getChecked methods move the shared cursor to turn rows into ids. buildSections fills the
 * fast-scroll index from the row count, and getSections and getPositionForSection read that index.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a cursor adapter for chapters list
 */
public class ChapterListAdapter extends ResourceCursorAdapter implements SectionIndexer {	
	// 1 shows check boxes for selecting chapters
	private int mode;
	/**
	 * Maps chapter _id to its checked flag. Unchecking stores false instead of removing the key,
	 * so the map's size is not the checked count.
	 */
	private SparseBooleanArray checkedItems;
	private List<Integer> newIds;
	/**
	 * Null when there is no cursor or there are at most 50 rows.
	 */
	private List<SectionEntry> sections;
	
	/**
	 * -1 means the index has not been looked up. Once set, it is never refreshed, so a later
	 * cursor must keep the same column layout.
	 */
	private int idColumn = -1;
	private int titleColumn = -1;
	private int readColumn = -1;

	public ChapterListAdapter(Context context, int layout, Cursor c, int flags) {
		super(context, layout, c, flags);
		checkedItems = new SparseBooleanArray(c.getCount());
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder is stored on the view's tag, so findViewById runs once per view even when the
		// view is reused for other rows.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) view.findViewById(R.id.item_check);
			holder.titleView = (TextView) view.findViewById(R.id.item_title);
			holder.statusView = (TextView) view.findViewById(R.id.item_status);
			view.setTag(holder);
		}
		
		// These values a so constant so we only need to find them one time
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		if (titleColumn == -1) {
			titleColumn = cursor.getColumnIndex("title");
		}
		if (readColumn == -1) {
			readColumn = cursor.getColumnIndex("read");
		}
		
		holder.titleView.setText(cursor.getString(titleColumn));
		
		if (mode == 1) {
			if (cursor.getPosition() % 2 == 0) {
				view.setBackgroundResource(R.drawable.bg_manga_list);
			} else {
				view.setBackgroundResource(R.drawable.bg_manga_list_alter);
			}
			
			holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
			int id = cursor.getInt(idColumn);
			// Checks are read by _id, so a chapter keeps its check when its row position changes.
			boolean checked = checkedItems.get(id, false);
			holder.checkBox.setChecked(checked);
			holder.checkBox.setVisibility(View.VISIBLE);
			
		} else {
			// A recycled view may still have a selection background.
			view.setBackgroundResource(0);
			if (cursor.getInt(readColumn) == 1) {
				holder.titleView.setTextColor(context.getResources().getColor(R.color.chapter_text_read));
			} else {
				holder.titleView.setTextColor(context.getResources().getColor(R.color.chapter_text_unread));
			}
			
			holder.checkBox.setVisibility(View.GONE);
		}
		
		// Cleared first because a reused view may still show the marker of an earlier row.
		holder.statusView.setText("");
		if (newIds != null && newIds.contains(cursor.getInt(idColumn))) {
			holder.statusView.setText(R.string.common_NEW);
		}
	}
	
	public void setNewIds(List<Integer> newIds) {
		this.newIds = newIds;
	}
	
	/**
	 * position is a cursor row. idColumn is only set by bindView or getCheckedIds, so one of them
	 * must run first. Nothing notifies the list here, so the caller must refresh it to redraw the
	 * check box.
	 */
	public void toggleItem(int position) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(position);
			int id = cursor.getInt(idColumn);
			boolean origin = checkedItems.get(id, false);
			checkedItems.put(id, !origin);
		}
	}
	
	public void setAllChecked(boolean isChecked) {
		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed()) {
			// Starting before the first row lets moveToNext visit row 0, so every row gets the
			// flag, whether or not it has been bound.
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
		int length = checkedItems.size();
		
		for (int i = 0; i < length; ++i) {
			if (checkedItems.valueAt(i)) {
				++count;
			}
		}
		
		return count;
	}
	
	public List<Object> getCheckedIds() {
		// Collect ids of checked items, from the last row to the first
		List<Object> ids = new ArrayList<Object>();
		int id;
		Cursor cursor = getCursor();
		// The walk from the last row to the first returns ids in reverse cursor order. Checked ids
		// that are no longer in the cursor are skipped.
		int length = cursor.getCount();
		
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		
		for (int i = length - 1; i >= 0; i--) {
			cursor.moveToPosition(i);
			id = cursor.getInt(idColumn);
			if (checkedItems.get(id, false)) {
				ids.add(id);
			}
		}
		
		return ids;
	}
	
	public List<String> getCheckedTitles() {
		// Collect titles of checked items, from the last row to the first
		List<String> names = new ArrayList<String>();
		int id;
		Cursor cursor = getCursor();
		// Uses the same backward walk as getCheckedIds, so with the same checks and cursor the two
		// lists line up index by index.
		int length = cursor.getCount();
		
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		
		if (titleColumn == -1) {
			titleColumn = cursor.getColumnIndex("title");
		}
		
		for (int i = length - 1; i >= 0; i--) {
			cursor.moveToPosition(i);
			id = cursor.getInt(idColumn);
			if (checkedItems.get(id, false)) {
				names.add(cursor.getString(titleColumn));
			}
		}
		
		return names;
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		// An index past the end maps to position 0.
		return sectionIndex >= sections.size() ? 0 : sections.get(sectionIndex).position;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		if (sections != null) {
			int length = sections.size();
			String[] sectionStrings = new String[length];
			for (int i = 0; i < length; ++i) {
				sectionStrings[i] = sections.get(i).label;
			}
			return sectionStrings;
		} else {
			return null;
		}
	}
	
	/**
	 * Labels count down, so row p stands for the row count minus p. For 120 rows the entries are
	 * "120" at 0, "70" at 50, "20" at 100 and "1" at 119.
	 */
	public void buildSections() {		
		Cursor cursor = getCursor();
		if (cursor == null) {
			sections = null;
			return;
		}
		int length = cursor.getCount();
				
		if (length <= 50) {
			sections = null;
			return;
		}
		
		// For 600 rows, 600/50 is 12, so the step grows to 100 and gives 6 steps.
		int average = 50;
		
		// Grow the step until there are at most about 10 sections
		while (length / average > 10) {
			average += 50;
		}
		
		sections = new ArrayList<SectionEntry>();
		SectionEntry entry = new SectionEntry();
		entry.label = String.valueOf(length);
		entry.position = 0;
		sections.add(entry);
		
		int initialLabel;
		// A count that is a multiple of 10 starts one step lower. Otherwise the count is rounded
		// down, so 123 rows give "120" at position 3.
		if (length % 10 == 0) {
			initialLabel = length - average;
		} else {
			initialLabel = length / 10 * 10;
		}

		for (int i = initialLabel; i > 0; i -= average) {
			entry = new SectionEntry();
			entry.label = String.valueOf(i);
			entry.position = length - i;
			sections.add(entry);
		}
		
		entry = new SectionEntry();
		entry.label = "1";
		entry.position = length - 1;
		sections.add(entry);
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	static class ViewHolder {
		CheckBox checkBox;
		TextView titleView;
		TextView statusView;

		private ViewHolder() {}
	}
	
	/**
	 * One fast-scroll entry: its label and the list position it jumps to.
	 */
	static class SectionEntry {
		String label;
		int position;

		private SectionEntry() {}
	}

}

/*
 * Binds manga rows with name, author, a status icon and alternating backgrounds, and serves a
 * fast-scroll index whose sections depend on the sort mode. setSortMode rebuilds the sections by
 * scanning the current cursor. Mode 0 makes rank buckets of 1000 and mode 1 makes first-letter
 * sections. The sections hold cursor positions, so setSortMode must be called again after the
 * cursor changes.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

import java.util.ArrayList;
import java.util.List;

public class MangaListAdapter extends ResourceCursorAdapter implements SectionIndexer {
	/**
	 * Null means no index.
	 */
	private List<SortSection> sections;

	private int nameColumn = -1;
	private int authorColumn = -1;
	private int statusColumn = -1;

	public MangaListAdapter(Context context, int layout, Cursor c, int flags) {
		super(context, layout, c, flags);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MangaViewHolder holder = (MangaViewHolder) view.getTag();
		if (holder == null) {
			holder = new MangaViewHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.manga_status_thumb);	
			holder.titleView = (TextView) view.findViewById(R.id.row_item_title);
			holder.authorView = (TextView) view.findViewById(R.id.row_item_author);
			view.setTag(holder);
		}

		// These values a so constant so we only need to find them one time
		if (nameColumn == -1) {
			nameColumn = cursor.getColumnIndex("name");
		}
		if (authorColumn == -1) {
			authorColumn = cursor.getColumnIndex("author");
		}
		if (statusColumn == -1) {
			statusColumn = cursor.getColumnIndex("status");
		}

		holder.titleView.setText(cursor.getString(nameColumn));
		holder.authorView.setText(cursor.getString(authorColumn));
		// A status of 1 gets the closed-book icon.
		if (cursor.getInt(statusColumn) == 1) {
			holder.thumbnail.setImageResource(R.drawable.ic_book_closed);
		} else {
			holder.thumbnail.setImageResource(R.drawable.ic_book);
		}

		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}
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

	public void setSortMode(int mode) {
		// Sections are built from the current cursor; other modes (2, by time) have no index.
		switch (mode) {
		case 0:
			buildRankSections();
			break;
		case 1:
			buildAlphabetSections();
			break;
		default:
			sections = null;
		}
	}

	/**
	 * Expects rows sorted by name. Example: for "3x3", "Akira", "Bleach" and "Berserk" the
	 * sections are "#" at 0, "A" at 1 and "B" at 2, and letters with no match get no section.
	 */
	private void buildAlphabetSections() {
		Cursor cursor = getCursor();

		if (cursor == null) {
			sections = null;
			return;
		}

		int length = cursor.getCount();
		if (length <= 0) {
			sections = null;
			return;
		}

		// Looked up here because the sections may be built before any row is bound.
		int index = cursor.getColumnIndex("name");

		sections = new ArrayList<SortSection>();

		cursor.moveToPosition(0);
		// A "#" section at row 0 holds the names that sort before the letters, so it is added only
		// when the first name does not start with a letter.
		if (!cursor.getString(index).toUpperCase().matches("[A-Z].*")) {
			SortSection section = new SortSection();
			section.label = "#";
			section.key = "#";
			section.position = 0;
			sections.add(section);
		}

		int lastMatch = -1;
		String startWith;
		for (char c : "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) {
			startWith = Character.toString(c);

			// Find the first name with this letter after the previous section
			for (int i = lastMatch + 1; i < length; ++i) {
				cursor.moveToPosition(i);
				if (cursor.getString(index).toUpperCase().startsWith(startWith)) {
					SortSection section = new SortSection();
					section.label = startWith;
					section.key = startWith;
					section.position = i;
					sections.add(section);
					// Each later letter is searched only after this row. A name that is out of
					// order before this point is never found.
					lastMatch = i;
					break;
				}
			}
		}
	}

	/**
	 * Expects ascending ranks. With ranks 1 to 999 and then 1000 and up, row 0 opens section "1"
	 * with key "1 - ". The row with rank 1000 closes that key as "1 - 999" and opens "1k" with key
	 * "1000 - ".
	 */
	private void buildRankSections() {
		Cursor cursor = getCursor();

		if (cursor == null) {
			sections = null;
			return;
		}

		int length = cursor.getCount();
		if (length <= 0) {
			sections = null;
			return;
		}

		int index = cursor.getColumnIndex("rank");

		sections = new ArrayList<SortSection>();

		int lastSection = -1;
		int sectionNo = 0;
		int value = 0;
		for (int i = 0; i < length; ++i) {
			cursor.moveToPosition(i);
			value = cursor.getInt(index);

			sectionNo = value / 1000;
			// Only a higher thousand starts a section, so ranks that drop back do not add one.
			if (sectionNo > lastSection) {
				if (sections.size() > 0) {
					// Close the previous section with the rank of the row before this one
					SortSection section = sections.get(sections.size() - 1);
					// Reading the previous row does not disturb the scan, because each pass moves
					// the cursor explicitly.
					cursor.moveToPosition(i - 1);
					int previousValue = cursor.getInt(index);
					section.key += String.valueOf(previousValue);
				}

				SortSection section = new SortSection();
				// Below 1000 the label is the first exact rank, not "0k".
				if (sectionNo > 0) {
					section.label = String.valueOf(sectionNo) + "k";
				} else {
					section.label = String.valueOf(value);
				}
				section.key = String.valueOf(value) + " - ";
				section.position = i;
				sections.add(section);

				lastSection = sectionNo;
			}
		}
	}


	static class MangaViewHolder {
		ImageView thumbnail;
		TextView titleView;
		TextView authorView;

		private MangaViewHolder() {}
	}

	/**
	 * getSections returns only label. key holds the rank range text, and position is the row to
	 * jump to.
	 */
	static class SortSection {
		String label;
		String key;
		int position;

		private SortSection() {}
	}
}

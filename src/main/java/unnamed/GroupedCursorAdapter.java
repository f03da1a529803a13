package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Cursor adapter that inserts a header row before each run of rows sharing a group column value.
 * List positions count headers and rows together; getCursorPosition maps them back to cursor rows.
 */
public abstract class GroupedCursorAdapter extends BaseCursorAdapter {
	public static class HeaderHolder {
		public TextView headerView;
	}
	
	Logger logger = LoggerFactory.getLogger();
	private final int headerLayoutRes;
	private final int groupColumn;
	private final LayoutInflater inflater;

	/**
	 * Keeps headers in step with the cursor: they are rebuilt on change and dropped on
	 * invalidation.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildGroups(getCursor());
		}
		
		@Override
		public void onInvalidated() {
			groupHeaders.clear();
		}
	};

	// List position of each group header, mapped to the group key
	private LinkedHashMap<Integer, String> groupHeaders =
			new LinkedHashMap<Integer, String>();
	
	public GroupedCursorAdapter(Context context, Cursor cursor,
			int headerLayoutRes, int groupColumn) {
		super(context, cursor, 0);
		
		this.headerLayoutRes = headerLayoutRes;
		this.groupColumn = groupColumn;
		this.inflater = LayoutInflater.from(context);

		if (cursor != null) {
			rebuildGroups(cursor);
			cursor.registerDataSetObserver(observer);
		}
	}
	
	protected String formatGroupKey(String key) {
		return key;
	}
	
	private void rebuildGroups(Cursor cursor) {
		int position = 0;
		String group = "";
	
		groupHeaders.clear();
		if (cursor == null || cursor.getCount() == 0) return;

		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			String newGroup = formatGroupKey(cursor.getString(groupColumn));
			// A row with a null key, or with the same key as the row above, joins the current
			// group. Rows must be sorted by the group column, or the same key gets a second
			// header.
			if (newGroup != null && !group.equals(newGroup)) {
				// The key is the list position: the cursor index plus the headers already placed.
				// Groups A, A, B put headers at 0 and 3, with rows at 1, 2 and 4.
				groupHeaders.put(position + groupHeaders.size(), newGroup);
				group = newGroup;
			}

			position++;
		}
	}

	public String getGroupTitle(Object value) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;

		// Type 1 is an item row; type 0 is a header.
		if (getItemViewType(position) == 1) {
			Cursor cursor = (Cursor) getItem(position);
			if (cursor == null) {
				ret = inflater.inflate(headerLayoutRes, null);
			} else {
				// position is turned into a cursor row before delegating, so super sees cursor
				// indexes only.
				position = getCursorPosition(position);
				cursor.moveToPosition(position);

				ret = super.getView(position, convertView, parent);
			}
		} else {
			HeaderHolder holder = null;

			if (convertView == null) {
				holder = new HeaderHolder();
				holder.headerView = (TextView) (ret = inflater.inflate(headerLayoutRes, null));
				ret.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
				ret = convertView;
			}

			TextView text = holder.headerView;
			String value = groupHeaders.get(position);
			value = getGroupTitle(value);
			// Falls back to the raw key when getGroupTitle returns null, as the default does.
			text.setText(value != null ? value : groupHeaders.get(position));
		}

		return ret;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// The list size includes header rows; getDataCount gives the rows alone.
		return super.getCount() + groupHeaders.size();
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 1;
	}

	/**
	 * Transform the given position if the position came from
	 * interaction with the ListView instance associating
	 * with the adapter
	 */
	public int adjustForHeaders(int position) {

		// A header position maps to the row just below it. getItemViewType uses this to tell
		// headers from items.
		return groupHeaders.containsKey(position) ? position + 1 : position;
	}

	/**
	 * Translate the given position to the position that it may in
	 * the {@link Cursor}
	 */
	public int getCursorPosition(int position) {
		int offset = 0;
		Set<Integer> groupPos = groupHeaders.keySet();

		for (int pos : groupPos) {
			// Relies on the LinkedHashMap keeping headers in ascending position order, as
			// rebuildGroups inserts them. With headers at 0 and 3, list position 4 passes both and
			// becomes cursor row 2.
			if (position > pos) {
				offset++;
			} else {
				break;
			}
		}

		return position - offset;
	}

	/**
	 * Get amount of items belongs to a group
	 * @param value Value of the header representing the group
	 * @return Number of items belongs to the group
	 */
	public int getGroupItemCount(Object value) {
		if (!groupHeaders.containsValue(value)) {
			return 0;
		}

		Set<Integer> groupPos = groupHeaders.keySet();
		int start = -1;
		int end = -1;

		// start is the position just after the matching header. end is the position before the
		// next header, or the last list position for the last group. With headers at 0 and 3 in a
		// 5-row list, the first group spans 1 to 2, giving 2.
		for (Integer pos : groupPos) {
			if (groupHeaders.get(pos).equals(value)) {
				start = pos + 1;
			} else if (start != -1) {
				end = pos - 1;
				break;
			}
		}

		if (end == -1) {
			end = getCount() - 1;
		}

		return end - start + 1;
	}
	
	/**
	 * Real number of items inside cursor.
	 */
	public int getDataCount() {
		return super.getCount();
	}
	
	@Override
	public Object getItem(int position) {
		final int type = getItemViewType(position);

		if (type == 1) {
			return super.getItem(getCursorPosition(position));
		}

		return super.getItem(position);
	}
	
	@Override
	public long getItemId(int position) {
		final int type = getItemViewType(position);
		if (type == 1) {
			return super.getItemId(getCursorPosition(position));
		}
	
		return super.getItemId(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		final int type = adjustForHeaders(position) == position ? 1 : 0;
		return type;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		Cursor oldCursor = swapCursor(cursor);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The observer moves to the new cursor, so only the current cursor triggers header
		// rebuilds.
		if (getCursor() != null) {
			getCursor().unregisterDataSetObserver(observer);
		}
		
		// The headers are rebuilt first, because super notifies the list, which then reads
		// getCount(); a null cursor leaves no headers.
		rebuildGroups(newCursor);
		Cursor ret = super.swapCursor(newCursor);
		
		if (newCursor != null) {
			newCursor.registerDataSetObserver(observer);
		}
		
		return ret;
	}
	
	public LayoutInflater getInflater() {
		return inflater;
	}
}

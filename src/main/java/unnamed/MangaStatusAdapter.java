/*
 * Fills each row of a layout-backed cursor list with a title and a book icon chosen by the status
 * column. It also shows how old the stored time is and a count of comma-separated ids. Column
 * indexes and child views are each looked up once and then reused.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

/**
 * Adapter listing manga with their status, time and chapter count
 * 
 */
public class MangaStatusAdapter extends ResourceCursorAdapter {

	/**
	 * Kept on the view tag so each recycled row skips findViewById.
	 */
	static class ViewHolder {
		ImageView statusThumb;
		TextView titleView;
		TextView subtitleView;
		TextView countView;
	}

	// column indexes
	private int nameColumn = -1;
	/**
	 * Resolved on the first bindView and reused for later cursors, which must keep the same
	 * columns.
	 */
	private int timeColumn = -1;
	private int cidsColumn = -1;
	private int statusColumn = -1;
	
	/**
	 * ResourceCursorAdapter inflates the given layout, which must contain the item ids read in
	 * bindView.
	 */
	public MangaStatusAdapter(Context context, int layout, Cursor cursor,
			int flags) {
		super(context, layout, cursor, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.statusThumb = (ImageView) view
					.findViewById(R.id.manga_status_thumb);
			holder.titleView = (TextView) view.findViewById(R.id.item_title);
			holder.subtitleView = (TextView) view
					.findViewById(R.id.item_subtitle);
			holder.countView = (TextView) view.findViewById(R.id.item_count);
			view.setTag(holder);
		}

		if (nameColumn == -1) {
			nameColumn = cursor
					.getColumnIndex("name");
		}
		if (timeColumn == -1) {
			timeColumn = cursor
					.getColumnIndex("time");
		}
		if (cidsColumn == -1) {
			cidsColumn = cursor
					.getColumnIndex("cids");
		}
		if (statusColumn == -1) {
			statusColumn = cursor
					.getColumnIndex("status");
		}

		holder.titleView.setText(cursor.getString(nameColumn));

		int status = cursor.getInt(statusColumn);
		// Status 1 shows the closed-book icon, and any other value shows the open book.
		if (status == 1) {
			holder.statusThumb.setImageResource(R.drawable.ic_book_closed);
		} else {
			holder.statusThumb.setImageResource(R.drawable.ic_book);
		}

		// The time column holds the update's time in epoch seconds; the age shown is the time since.
		int time = cursor.getInt(timeColumn);
		
		// For example, with the clock at 1,000,100 seconds and a time of 1,000,000,
		// HumanDate.format receives 100.
		holder.subtitleView.setText(HumanDate.format(context, System.currentTimeMillis() / 1000 - time));
		
		String cids = cursor.getString(cidsColumn);
		// The count is the number of comma-separated entries: "3,7,9" shows 3. A null value shows
		// no count.
		if (cids != null) {
			// An empty string still splits into one element, so "" shows 1.
			holder.countView.setText("" + cids.split(",").length);
		} else {
			holder.countView.setText("");
		}

		// Even positions use bg_manga_list and odd ones the alternate background, so stripes
		// follow cursor order.
		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}
	}
}

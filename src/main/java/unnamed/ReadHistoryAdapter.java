/*
 * Binds read-history rows: an AQuery-loaded thumbnail, the manga name, the chapter name, the time
 * since reading and, in mode 1, a check box. Check state is keyed by _id. toggleItem takes a
 * cursor row directly, and getCheckedIds returns the map's keys in ascending order, including
 * checked ids no longer in the cursor.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalsavel.mangarock.android.shaolin.R;

import java.util.ArrayList;
import java.util.List;

public class ReadHistoryAdapter extends ResourceCursorAdapter {
	private static final Logger sLogger = LoggerFactory.getLogger();
	private int mode;
	private SparseBooleanArray checkedItems;

	private int idColumn = -1;
	private int mangaNameColumn = -1;
	private int chapterNameColumn = -1;
	private int readTimeColumn = -1;
	private int thumbnailColumn = -1;

	public ReadHistoryAdapter(Context context, int layout, Cursor c, int flags) {
		super(context, layout, c, flags);
		// The count is taken from the adapter rather than c, so a null cursor gives an empty map.
		checkedItems = new SparseBooleanArray(getCount());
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
			holder.subtitleView = (TextView) view.findViewById(R.id.item_subtitle);
			holder.subtitle2View = (TextView) view.findViewById(R.id.item_subtitle2);
			view.setTag(holder);
		}
				
		if (idColumn == -1) {
			idColumn = cursor.getColumnIndex("_id");
		}
		if (mangaNameColumn == -1) {
			mangaNameColumn = cursor.getColumnIndex("manga_name");
		}
		if (chapterNameColumn == -1) {
			chapterNameColumn = cursor.getColumnIndex("chap_name");
		}
		if (readTimeColumn == -1) {
			readTimeColumn = cursor.getColumnIndex("read_time");
		}
		if (thumbnailColumn == -1) {
			thumbnailColumn = cursor.getColumnIndex("thumbnail");
		}

		holder.thumb
			.id(holder.thumbnailView).progress(R.id.thumb_progress)
			.image(cursor.getString(thumbnailColumn), true,
				true, 0, R.drawable.broken_thumbnail_large);

		holder.titleView.setText(cursor.getString(mangaNameColumn));
		holder.subtitleView.setText(cursor.getString(chapterNameColumn));
		// read_time is compared with System.currentTimeMillis, so it must be epoch milliseconds.
		// Dividing by 1000 passes whole seconds, so a row read 90,000 ms ago gives 90.
		holder.subtitle2View.setText(
			HumanDate.format(context, (System.currentTimeMillis() - cursor.getLong(readTimeColumn)) / 1000L));

		if (mode == 1) {
			int id = cursor.getInt(idColumn);
			boolean checked = checkedItems.get(id, false);
			holder.checkBox.setChecked(checked);
			holder.checkBox.setVisibility(View.VISIBLE);

		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		// Alternates the background by even or odd cursor row, which is set after the checks
		// above.
		if (cursor.getPosition() % 2 == 0) {
			view.setBackgroundResource(R.drawable.bg_manga_list);
		} else {
			view.setBackgroundResource(R.drawable.bg_manga_list_alter);
		}
	}

	/**
	 * idColumn is only set in bindView, so a row must have been bound first. Nothing notifies the
	 * list here, so the caller must refresh it to redraw.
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
			// Starting before the first row lets moveToNext include row 0.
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
		// Counts only true values, because unchecked ids remain in the map as false.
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
		TextView subtitleView;
		TextView subtitle2View;

		private ViewHolder() {}
	}
}

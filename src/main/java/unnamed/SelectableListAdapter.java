package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of {@link ItemListAdapter} which allows multi selection
 */
public class SelectableListAdapter extends ItemListAdapter<ListItem> {
	
	public SelectableListAdapter(Context context, List<ListItem> objects) {
		super(context, objects);
	}

	/**
	 * Total number of selected items
	 */
	public int getSelectedCount() {
		int count = 0;
		
		for (ListItem item : items) {
			if (item.getChecked()) {
				++count;
			}
		}
		
		return count;
	}

	/**
	 * Get a list of checked items (which are marked as selected)
	 */
	public List<ListItem> getSelectedItems() {
		List<ListItem> results = new ArrayList<ListItem>();

		for (ListItem item : items) {
			// Checked items whose value is null are left out, so this list can be shorter than
			// getSelectedCount().
			if (item.getChecked() && item.getValue() != null) {
				results.add(item);
			}
		}

		return results;
	}

	/**
	 * Toggle an item (checklist item in current adapter) given an index
	 * @param position Index of item should be toggled
	 */
	public void toggleItem(int position) {
		ListItem item = items.get(position);
		item.setChecked(!item.getChecked());
		notifyDataSetChanged();
	}

	/**
	 * Set all items to checked as specified by data
	 * @param checked
	 */
	public void setAllSelected(boolean checked) {
		for (ListItem item : items) {
			// Every item is changed first, then the list is notified once for all of them.
			if (!item.getHeader()) {
				item.setChecked(checked);
			}
		}

		notifyDataSetChanged();
	}

}

/*
 * Each view is built by one renderer: the one given to setRenderer, else the default field, else a
 * new DropDownListAdapter. Every item is drawn through the renderer's drop-down view methods.
 * Without a typed renderer, BaseAdapter's defaults apply: one view type, and every item enabled.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalsavel.mangarock.android.shaolin.controls.listview.MRListView;

import java.util.List;

import junit.framework.Assert;

/**
 * Adapter over a list, drawn by an ItemViewAdapter. Only a TypedItemViewAdapter can also set per-item
 * view types and enabled state.
 */
public class ItemListAdapter<T> extends BaseAdapter {

	private Context context;
	
	/**
	 * Protected so subclasses can read the list directly; setItems swaps it.
	 */
	protected List<T> items;

	private MRListView listView;

	private DropDownListAdapter<T> defaultRenderer;
	private ItemViewAdapter<T> renderer;

	public ItemListAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
		Assert.assertNotNull(this.items);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	public void setItems(List<T> items) {
		// The list is replaced without notifying, so the caller must call notifyDataSetChanged to
		// refresh the list.
		this.items = items;
	}

	@Override
	public long getItemId(int position) {
		// All items report id 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		if (renderer != null) {
			if (renderer instanceof TypedItemViewAdapter) {
				// A typed renderer decides from the item itself, not its position.
				return ((TypedItemViewAdapter<T>) renderer).isEnabled(items.get(position));
			} else {
				return super.isEnabled(position);
			}
		} else {
			return super.isEnabled(position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		if (renderer != null) {
			if (renderer instanceof TypedItemViewAdapter) {
				// Returned types must fall in 0 to getViewTypeCount() - 1, as ListView requires.
				return ((TypedItemViewAdapter<T>) renderer).getItemViewType(items.get(position));
			} else {
				return super.getItemViewType(position);
			}
		} else {
			return super.getItemViewType(position);
		}
	}

	@Override
	public int getViewTypeCount() {
		if (renderer != null) {
			if (renderer instanceof TypedItemViewAdapter) {
				// ListView reads this count when the adapter is attached, so a renderer with
				// different view types should be set before then.
				return ((TypedItemViewAdapter<T>) renderer).getViewTypeCount();
			} else {
				return super.getViewTypeCount();
			}
		} else {
			return super.getViewTypeCount();
		}
	}

	public View buildView(int position, View convertView, ViewGroup parent) {
		// Falls back to defaultRenderer, then to a DropDownListAdapter created on each call.
		final ItemViewAdapter<T> renderer = (this.renderer != null ? this.renderer : (defaultRenderer != null ? defaultRenderer : new DropDownListAdapter<T>()));
		final T item = items.get(position);

		// Recycled views skip creation and are only rebound.
		if (convertView == null){
			convertView = renderer.newDropDownView(context, position, item, parent);
		}

		renderer.bindDropDownView(context, convertView, item, position);

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildView(position, convertView, parent);
	}

	public void setListView(MRListView listView) {
		this.listView = listView;
	}
	
	/**
	 * Changes view building, types and enabled state on the next call. It does not refresh the
	 * list.
	 */
	public void setRenderer(ItemViewAdapter<T> renderer) {
		this.renderer = renderer;
	}
}

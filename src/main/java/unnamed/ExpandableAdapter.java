/*
 * Drives an expandable list from a list of groups plus a parallel list of child lists, where
 * children.get(i) holds group i's children. Group and child views are produced by a renderer: the
 * one set through its setter, else the default field, else a fresh SectionListAdapter or
 * BaseListAdapter. Reads of the lists and view building run under one private lock. Every group
 * and child id is 0, and ids are reported as not stable.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.zalsavel.mangarock.android.shaolin.controls.listview.MRExpandableListView;

import java.util.List;

import junit.framework.Assert;

public class ExpandableAdapter<T1, T2> extends BaseExpandableListAdapter {
	/**
	 * The lock covers reads and view building inside this adapter. getGroups and getChildren
	 * return the field lists themselves, so changes made through them are outside the lock.
	 */
	private Object lock = new Object();

	private Context context;
	private List<T1> groups;
	/**
	 * Indexed in step with groups: getChildrenCount(i) reads children.get(i), which must exist for
	 * each group position.
	 */
	private List<List<T2>> children;

	private MRExpandableListView listView;

	private SectionListAdapter<T1> defaultGroupRenderer;
	private ItemViewAdapter<T1> groupRenderer;

	private BaseListAdapter<T2> defaultChildRenderer;
	private ItemViewAdapter<T2> childRenderer;

	/**
	 * Both lists must be non-null, and junit's Assert throws AssertionFailedError otherwise.
	 */
	public ExpandableAdapter(Context context, List<T1> groups, List<List<T2>> children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
		Assert.assertNotNull(this.groups);
		Assert.assertNotNull(this.children);
	}

	@Override
	public int getGroupCount() {
		synchronized (lock) {
			return groups != null ? groups.size() : 0;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		synchronized (lock) {
			// A group position beyond the children list throws IndexOutOfBoundsException.
			return children != null ? children.get(groupPosition).size() : 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		synchronized (lock) {
			return groups.get(groupPosition);
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		synchronized (lock) {
			return children.get(groupPosition).get(childPosition);
		}
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child gets id 0, which hasStableIds answers with false.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	private View buildGroupView(int groupPosition, View convertView, ViewGroup parent) {
		// If neither renderer field is set, a new SectionListAdapter is built on each call.
		final ItemViewAdapter<T1> renderer = (groupRenderer != null ? groupRenderer : (defaultGroupRenderer != null ? defaultGroupRenderer : new SectionListAdapter<T1>()));
		// getGroup takes the lock again while getGroupView already holds it. Java monitors are
		// reentrant, so this does not block.
		final T1 item = (T1)getGroup(groupPosition);

		// Only a fresh view is created, and a recycled convertView is just rebound. Groups use the
		// renderer's drop-down view methods.
		if (convertView == null){
			convertView = renderer.newDropDownView(context, groupPosition, item, parent);
		}

		renderer.bindDropDownView(context, convertView, item, groupPosition);

		return convertView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		synchronized (lock) {
			return buildGroupView(groupPosition, convertView, parent);
		}
	}

	private View buildChildView(int groupPosition,
			int childPosition, View convertView, ViewGroup parent) {
		// Children fall back to a new BaseListAdapter per call when no renderer field is set.
		final ItemViewAdapter<T2> renderer = (childRenderer != null ? childRenderer : (defaultChildRenderer != null ? defaultChildRenderer : new BaseListAdapter<T2>()));
		final T2 item = (T2)getChild(groupPosition, childPosition);

		if (convertView == null){
			// Children use newView and bindView with both group and child positions.
			convertView = renderer.newView(context, groupPosition, childPosition, item, parent);
		}

		renderer.bindView(context, convertView, groupPosition, childPosition, item);

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		synchronized (lock) {
			return buildChildView(groupPosition, childPosition, convertView, parent);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is selectable.
		return true;
	}

	public void setListView(MRExpandableListView listView) {
		this.listView = listView;
	}

	/**
	 * Takes effect on the next view build, because nothing is refreshed here.
	 */
	public void setChildRenderer(ItemViewAdapter<T2> renderer) {
		this.childRenderer = renderer;
	}

	public void setGroupRenderer(ItemViewAdapter<T1> renderer) {
		this.groupRenderer = renderer;
	}

	public List<T1> getGroups() {
		synchronized (lock) {
			return groups;
		}
	}

	public List<List<T2>> getChildren() {
		synchronized (lock) {
			return children;
		}
	}

}

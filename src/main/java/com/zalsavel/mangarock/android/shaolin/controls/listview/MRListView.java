/*
 * List view limited to ItemListAdapter: setting an adapter links it back to this view before
 * attaching it, and getAdapter reports that same typed adapter instead of the base one.
 */
package com.zalsavel.mangarock.android.shaolin.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import unnamed.ItemListAdapter;

public class MRListView extends ListView {

    private ItemListAdapter<?> mrAdapter;

    public MRListView(Context context) {
        this(context, null);
    }

    public MRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mrAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A non-ItemListAdapter fails this cast; null makes getAdapter return null while the base
        // list keeps whatever adapter it had before.
        mrAdapter = (ItemListAdapter<?>) adapter;
        if (mrAdapter != null) {
            mrAdapter.setListView(this);
            super.setAdapter(adapter);
        }
    }
}

/*
 * Expandable list that accepts only an ExpandableAdapter, registers itself with that adapter, and
 * opens every group as soon as the adapter is attached. Overscroll requests are swallowed, and a
 * density-scaled overscroll value is read from a dimension resource at construction.
 */
package com.zalsavel.mangarock.android.shaolin.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zalsavel.mangarock.android.shaolin.R;

import unnamed.ExpandableAdapter;

public class MRExpandableListView extends ExpandableListView {

    private int maxVerticalOverscroll;

    /**
     * Same object passed to super.setAdapter, kept with its own type so expandAllGroups can count
     * its groups.
     */
    private ExpandableAdapter<?, ?> mrAdapter;

    public ExpandableAdapter getMrAdapter() {
        return mrAdapter;
    }

    public MRExpandableListView(Context context) {
        this(context, null);
        setupOverscroll(context);
    }

    public MRExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupOverscroll(context);
    }

    // Disable overscroll for Expandable list view
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent) {
        // Skipping the base implementation means no scroll offset beyond the content edges is
        // applied through this path.
        return false;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Any adapter that is not an ExpandableAdapter fails this cast; a null adapter clears
        // mrAdapter but skips super.setAdapter, so the view's current adapter stays attached.
        mrAdapter = (ExpandableAdapter<?, ?>) adapter;
        if (mrAdapter != null) {
            mrAdapter.setListView(this);
            super.setAdapter(adapter);
            // Runs after super.setAdapter so the groups being expanded belong to the adapter the
            // view now holds.
            expandAllGroups();
        }
    }

    private void setupOverscroll(Context context) {
        maxVerticalOverscroll = (int) (context.getResources().getDisplayMetrics().density * context.getResources().getDimension(R.dimen.max_vertical_overscroll));
    }

    public void expandAllGroups() {
        if (mrAdapter != null) {
            for (int i = 0; i < mrAdapter.getGroupCount(); i++) {
                this.expandGroup(i);
            }
        }
        // Redraws the rows even when no adapter is set.
        invalidateViews();
    }
}

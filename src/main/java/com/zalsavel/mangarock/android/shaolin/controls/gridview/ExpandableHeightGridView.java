package com.zalsavel.mangarock.android.shaolin.controls.gridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that support scrolling inside a ScrollView.
 * <br/>
 * Simply put this GridView inside a ScrollView in your xml layout file and it will be scrolled along with its parent ScrollView.
 *
 */

public class ExpandableHeightGridView extends GridView {
    /**
     * Off by default, so the grid measures like a plain GridView until setExpanded(true) is
     * called.
     */
    boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // HACK! TAKE THAT ANDROID!
        if (isExpanded()) {
            // Calculate entire height by providing a very large height hint.
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry.
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

            // AT_MOST with a huge bound lets the grid measure every row instead of only the rows
            // that fit, so getMeasuredHeight() is the full content height.
            super.onMeasure(widthMeasureSpec, expandSpec);

            // Writing the full height into the layout params makes the parent ScrollView size and
            // scroll this grid as one tall child. The view must already have layout params here.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Changing the flag does not request a new layout; it takes effect on the next measure pass.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}

/*
 * Plain GridView subclass that can be created from code with only a Context.
 */
package com.zalsavel.mangarock.android.shaolin.controls.gridview;

import android.content.Context;
import android.widget.GridView;

public class MRGridView extends GridView {
    public MRGridView(Context context) {
        super(context);

    }
}

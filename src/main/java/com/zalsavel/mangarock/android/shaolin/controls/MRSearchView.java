/*
 * Adds no behaviour; it offers the constructors that code and layout inflation call.
 */
package com.zalsavel.mangarock.android.shaolin.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

/**
 * SearchView that a menu item can name as its actionViewClass.
 */
public class MRSearchView extends SearchView {

    public MRSearchView(Context context) {
        super(context);
    }

    public MRSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Inflation and code both end in the two-argument constructor, so every instance gets the light
 * typeface.
 */
package com.zalsavel.mangarock.android.shaolin.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zalsavel.mangarock.android.shaolin.App;

/**
 * Check box in the app's light typeface.
 */
public class MRCheckBox extends CheckBox {

    public MRCheckBox(Context context) {
        this(context, null);
    }

    public MRCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(App.getLightTypeface());
    }
}

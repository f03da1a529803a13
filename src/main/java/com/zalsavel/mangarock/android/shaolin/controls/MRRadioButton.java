/*
 * Inflation and code both end in the two-argument constructor, so every instance gets the light
 * typeface.
 */
package com.zalsavel.mangarock.android.shaolin.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zalsavel.mangarock.android.shaolin.App;

/**
 * Radio button in the app's light typeface.
 */
public class MRRadioButton extends RadioButton {

    public MRRadioButton(Context context) {
        this(context, null);
    }

    public MRRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(App.getLightTypeface());
    }
}

/*
 * ImageView whose level-list image shows one of three check states. setTristate stores the state
 * and selects the matching image level, and the constructor starts at 0. A value outside 0 to 2 is
 * stored as given.
 */
package com.zalsavel.mangarock.android.shaolin.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalsavel.mangarock.android.shaolin.R;

/**
 * "Check all" box with three states: 0 none checked, 1 all checked, 2 some checked. Its owner sets
 * the state; a click only reaches the owner's listener.
 */
public class TristateCheckBox extends ImageView {
    private int tristate;

    public TristateCheckBox(Context context) {
        this(context, null);
    }

    public TristateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.tristate_checkbox);
        setTristate(0);
    }

    public int getTristate() {
        return tristate;
    }

    public void setTristate(int tristate) {
        this.tristate = tristate;
        // The drawable is a level list with one level per state.
        setImageLevel(tristate);
    }
}

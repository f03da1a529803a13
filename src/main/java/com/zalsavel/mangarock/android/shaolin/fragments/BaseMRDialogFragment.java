/*
 * Empty subclass of the support DialogFragment.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.support.v4.app.DialogFragment;

public class BaseMRDialogFragment extends DialogFragment {
}

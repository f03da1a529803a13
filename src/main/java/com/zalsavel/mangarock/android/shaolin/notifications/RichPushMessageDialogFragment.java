/*
 * An empty support-library DialogFragment subclass with no behavior of its own.
 */
package com.zalsavel.mangarock.android.shaolin.notifications;

import android.support.v4.app.DialogFragment;

public class RichPushMessageDialogFragment extends DialogFragment {
}

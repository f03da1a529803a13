/*
 * Builds a three-button AlertDialog from the values handed to setData and routes every button
 * press and cancellation to one ActionListener. setData has to run before onCreateDialog, which
 * reads the fields once when the dialog is created, so later setData calls do not change a dialog
 * already built. onDestroyView keeps a retained instance's dialog from reporting its dismissal
 * when the view is torn down.
 */
package com.zalsavel.mangarock.android.shaolin.ratememaybe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * One listener receives all three button clicks and cancellation. The text and icon fields, set
 * by setData, are read only when the dialog is built.
 */
public class RateMeMaybeFragment extends DialogFragment implements Dialog.OnCancelListener, Dialog.OnClickListener {
	private String title;
	private String message;
	private String positiveText;
	private String neutralText;
	private String negativeText;
	private int iconResId;
	private ActionListener listener;

	/**
	 * Fills the texts, the icon and the listener; called before the fragment is shown.
	 */
	public void setData(int iconResId, String title, String message, String positiveText,
			String neutralText, String negativeText, ActionListener listener) {
		this.iconResId = iconResId;
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.neutralText = neutralText;
		this.negativeText = negativeText;
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Zero is the no-icon value, so the builder gets an icon only for a real resource id.
		if (iconResId != 0) {
			builder.setIcon(iconResId);
		}
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, this);
		builder.setNeutralButton(neutralText, this);
		builder.setNegativeButton(negativeText, this);
		builder.setOnCancelListener(this);
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// A back press or outside-touch cancellation is reported as onDismissed; listener is used
		// unchecked here, so setData must have supplied it by then.
		listener.onDismissed();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// which is a DialogInterface.BUTTON_* constant; any other value falls out of the switch
		// with no callback.
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				listener.onNegativeClicked();
				break;

			case DialogInterface.BUTTON_POSITIVE:
				listener.onPositiveClicked();
				break;

			case DialogInterface.BUTTON_NEUTRAL:
				listener.onNeutralClicked();
				break;
		}
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message stops the dialog's teardown from
		// being delivered as a dismissal.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	public interface ActionListener {
		void onPositiveClicked();

		void onNeutralClicked();

		void onNegativeClicked();

		void onDismissed();
	}
}

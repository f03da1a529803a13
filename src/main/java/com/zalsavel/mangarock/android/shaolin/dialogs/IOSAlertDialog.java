/*
 * Alert dialog in an iOS-like style, built through IOSAlertBuilder.createWithSize: the builder
 * copies texts and listeners into the dialog, adds half-second fade-in and fade-out animations on
 * the main container, assigns bold and light typefaces, and picks one of four layouts by size.
 * Each time the dialog resumes, updateButtons shows only the buttons that were given text, places
 * the vertical dividers between them, and sets the button bar's weight sum to the visible count.
 */
package com.zalsavel.mangarock.android.shaolin.dialogs;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;

public class IOSAlertDialog extends NABBaseAlertDialog {
     /**
      * Chooses the layout resource in createWithSize; each constant maps to its own layout file.
      */
     public enum AlertSize {
        SMALL,
        LARGE,
        MEDIUM,
        DYNAMIC
    }

    /**
     * Builds the fade animations. This must run before addEnterAnimation and addDismissAnimation,
     * which receive these fields.
     */
    private void initAnimations() {
        // Each set shares one interpolator across its children and holds a single 500 ms alpha
        // fade, in from transparent or out to transparent.
        showAnimation = new AnimationSet(true);
        hideAnimation = new AnimationSet(true);
        Animation inAlpha = new AlphaAnimation(0.0f, 1.0f);
        inAlpha.setDuration(500);
        showAnimation.addAnimation(inAlpha);
        Animation outAlpha = new AlphaAnimation(1.0f, 0.0f);
        outAlpha.setDuration(500);
        hideAnimation.addAnimation(outAlpha);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Button visibility is recomputed from the stored texts on every resume.
        updateButtons();
    }
    private void updateButtons() {
        // Texts are set only through setButton, so a null text means the builder never added that
        // button.
        boolean showPositive = positiveText != null;
        boolean showNegative = negativeText != null;
        boolean showNeutral = neutralText != null;

        View posB = findDialogView(R.id.basealert_positive);
        View negB = findDialogView(R.id.basealert_negative);
        View neuB = findDialogView(R.id.basealert_neutral);
        posB.setVisibility(showPositive ? View.VISIBLE : View.GONE);
        neuB.setVisibility(showNeutral ? View.VISIBLE : View.GONE);
        negB.setVisibility(showNegative ? View.VISIBLE : View.GONE);

        // Counts the visible buttons, e.g. positive plus negative gives 2.
        int numShown = (showPositive ? 1 : 0) + (showNegative ? 1 : 0) + (showNeutral ? 1 : 0);

        View v1 = findDialogView(R.id.basealert_verline1);
        View v2 = findDialogView(R.id.basealert_verline2);
        // With all three shown both lines appear; with two, a visible positive button lights
        // verline2 and otherwise verline1, e.g. neutral plus negative lights verline1, while the
        // other line keeps its layout visibility.
        if (numShown == 3) {
            v1.setVisibility(View.VISIBLE);
            v2.setVisibility(View.VISIBLE);
        } else if (numShown == 2) {
            if (showPositive) {
                v2.setVisibility(View.VISIBLE);
            } else {
                v1.setVisibility(View.VISIBLE);
            }
        } else {
            // 1 or no buttons. Hide both vertical lines.
            v1.setVisibility(View.GONE);
            v2.setVisibility(View.GONE);
            // A lone button gets the single-button background; with no buttons the hidden neutral
            // button receives it.
            if (showPositive) {
                ((Button) posB).setBackgroundResource(R.drawable.btn_iosstyle_single);
            } else if (showNegative) {
                ((Button) negB).setBackgroundResource(R.drawable.btn_iosstyle_single);
            } else {
                ((Button) neuB).setBackgroundResource(R.drawable.btn_iosstyle_single);
            }
        }

        LinearLayout buttonBar = (LinearLayout) findDialogView(R.id.basealert_buttonBar);
        // The weight sum equals the visible count, e.g. 2 for two buttons, and requestLayout makes
        // the bar remeasure with the new sum and visibilities.
        buttonBar.setWeightSum(numShown);
        buttonBar.requestLayout();
    }
    public static class IOSAlertBuilder extends NABBaseAlertDialog.AlertBuilder {

        public IOSAlertBuilder(FragmentActivity activity) {
            super(activity);
        }

        /**
         * initClickListener must run before any setButton call, because setButton hands the shared
         * click listener to setViewProperty.
         */
        public IOSAlertDialog createWithSize(IOSAlertDialog.AlertSize alertSize) {
            IOSAlertDialog dialog = new IOSAlertDialog();
            // Shares the builder's weak activity reference, which the click listener uses to
            // dismiss.
            dialog.activity = this.activity;

            dialog.initClickListener();
            if (positiveText != null)
                dialog.setButton(R.id.basealert_positive, positiveText, positiveListener);
            if (neutralText != null)
                dialog.setButton(R.id.basealert_neutral, neutralText, neutralListener);
            if (negativeText != null)
                dialog.setButton(R.id.basealert_negative, negativeText, negativeListener);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.dismissOnClick = dismissOnClick;

            // The animations must exist before they are handed to addEnterAnimation and
            // addDismissAnimation below.
            dialog.initAnimations();
            dialog.addEnterAnimation(R.id.basealert_relmain, dialog.showAnimation);
            dialog.addDismissAnimation(R.id.basealert_relmain, dialog.hideAnimation);

            // Bold goes to the positive button and the title, light to the other two buttons and
            // the message.
            Typeface boldFont = App.getBoldTypeface();
            Typeface regularFont = App.getLightTypeface();

            dialog.setViewProperty(R.id.basealert_positive, boldFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);
            dialog.setViewProperty(R.id.basealert_negative, regularFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);
            dialog.setViewProperty(R.id.basealert_neutral, regularFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);

            // Switching on a null alertSize throws NullPointerException.
            switch (alertSize){
                case LARGE:
                    dialog.layoutId = R.layout.base_alertdialog_large;
                    break;
                case SMALL:
                    dialog.layoutId = R.layout.base_alertdialog_small;
                    break;
                case MEDIUM:
                    dialog.layoutId = R.layout.base_alertdialog_medium;
                    break;
                case DYNAMIC:
                    dialog.layoutId = R.layout.base_alertdialog_dynamic;
                    break;
            }
            dialog.setViewProperty(R.id.basealert_positive, boldFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);
            dialog.setViewProperty(R.id.basealert_neutral, regularFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);
            dialog.setViewProperty(R.id.basealert_negative, regularFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);
            dialog.setViewProperty(R.id.basealert_title, boldFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);
            dialog.setViewProperty(R.id.basealert_message, regularFont, NABBaseFragmentDialog.ViewProperty.TYPEFACE);

            return dialog;
        }
    }
}

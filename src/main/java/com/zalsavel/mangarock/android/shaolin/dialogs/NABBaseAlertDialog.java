/*
 * Base alert dialog whose buttons, title and message are recorded as view properties through
 * setViewProperty for the parent dialog class to apply. One shared click listener serves all three
 * buttons: it dismisses the dialog when allowed, then routes the click to the listener stored for
 * that button's id. AlertBuilder collects texts and listeners, and create wires them into a dialog
 * using the dynamic layout; the click listener has to exist before any setButton call.
 */
package com.zalsavel.mangarock.android.shaolin.dialogs;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationSet;

import com.zalsavel.mangarock.android.shaolin.R;

import java.lang.ref.WeakReference;

public class NABBaseAlertDialog extends NABBaseFragmentDialog {

    /**
     * Weak, so the dialog does not keep the activity alive; dismissal is skipped once the activity
     * has been collected.
     */
    protected WeakReference<FragmentActivity> activity;
    /**
     * Built by initClickListener and attached to each button by setButton.
     */
    protected View.OnClickListener buttonClickListener;
    protected CharSequence positiveText;
    protected CharSequence negativeText;
    protected CharSequence neutralText;
    protected View.OnClickListener positiveListener;
    protected View.OnClickListener negativeListener;
    protected View.OnClickListener neutralListener;
    /**
     * When true, a button click dismisses the dialog before the button's own listener runs.
     */
    protected boolean dismissOnClick = true;
    /**
     * Left null here; IOSAlertDialog fills both in its animation setup.
     */
    protected AnimationSet showAnimation;
    protected AnimationSet hideAnimation;


    public void initClickListener() {
        this.buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the button's callback runs after dismiss is requested;
                // if the activity is gone the callback still runs without dismissing.
                if (dismissOnClick && activity != null && activity.get() != null) {
                    dismiss(activity.get());
                }
                // Listeners are read at click time, so ones stored by later setButton calls still
                // take effect; clicks from any other id do nothing more.
                switch (v.getId()) {
                    case R.id.basealert_positive:
                        if (positiveListener != null) {
                            positiveListener.onClick(v);
                        }
                        break;

                    case R.id.basealert_neutral:
                        if (neutralListener != null) {
                            neutralListener.onClick(v);
                        }
                        break;

                    case R.id.basealert_negative:
                        if (negativeListener != null) {
                            negativeListener.onClick(v);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void setButton(int id, CharSequence text, View.OnClickListener listener) {
        // Uses the current buttonClickListener, so initClickListener must run first or a null
        // listener is recorded; an unknown id still gets text and listener on its view, but no
        // field stores them.
        setViewProperty(id, text, ViewProperty.BUTTON_TEXT);
        setViewProperty(id, buttonClickListener, ViewProperty.ONCLICK_LISTENER);
        switch (id) {
            case R.id.basealert_positive:
                // These stored texts later decide which buttons IOSAlertDialog shows.
                positiveText = text;
                positiveListener = listener;
                break;
            case R.id.basealert_neutral:
                neutralText = text;
                neutralListener = listener;
                break;

            case R.id.basealert_negative:
                negativeText = text;
                negativeListener = listener;
                break;
            default:
                break;
        }

    }

    public void setTitle(String text) {
        // Null or empty text hides both the title and the horizontal line; visibility is passed as
        // the string form of the View constant.
        if (text != null && text.length() > 0) {
            super.setViewProperty(R.id.basealert_title, String.valueOf(View.VISIBLE), ViewProperty.VISIBILITY);
            super.setViewProperty(R.id.basealert_horline, String.valueOf(View.VISIBLE), ViewProperty.VISIBILITY);
            super.setViewProperty(R.id.basealert_title, text, ViewProperty.TEXTVIEW_TEXT);
        } else {
            super.setViewProperty(R.id.basealert_title, String.valueOf(View.GONE), ViewProperty.VISIBILITY);
            super.setViewProperty(R.id.basealert_horline, String.valueOf(View.GONE), ViewProperty.VISIBILITY);
        }
    }

    public void setMessage(String text) {
        // Unlike setTitle, no null or empty check: the message view always receives the text.
        super.setViewProperty(R.id.basealert_message, text, ViewProperty.TEXTVIEW_TEXT);
    }

    /**
     * Holds the dialog settings until create; the setters taking an id resolve strings through the
     * activity.
     */
    public static class AlertBuilder {
        protected WeakReference<FragmentActivity> activity;
        protected String title;
        protected String message;
        protected CharSequence positiveText;
        protected CharSequence neutralText;
        protected CharSequence negativeText;
        protected View.OnClickListener positiveListener;
        protected View.OnClickListener neutralListener;
        protected View.OnClickListener negativeListener;
        protected boolean dismissOnClick = true;

        public AlertBuilder(FragmentActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        public AlertBuilder setTitle(int stringId) {
            // Returns null rather than the builder when the activity is gone.
            if (activity == null || activity.get() == null)
                return null;
            return setTitle(activity.get().getResources().getString(stringId));
        }

        public AlertBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public AlertBuilder setMessage(int messageId) {
            // Returns null rather than the builder when the activity is gone.
            if (activity == null || activity.get() == null)
                return null;
            return setMessage(activity.get().getResources().getString(messageId));
        }

        public AlertBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AlertBuilder setNegativeButton(int stringId, View.OnClickListener l) {
            // If the activity is gone the button stays unset, but the builder is still returned.
            if (activity != null && activity.get() != null) {
                setNegativeButton(activity.get().getResources().getString(stringId), l);

            }
            return this;
        }

        public AlertBuilder setNegativeButton(CharSequence charSequence, View.OnClickListener l) {
            this.negativeText = charSequence;
            this.negativeListener = l;
            return this;
        }

        public AlertBuilder setPositiveButton(int stringId, View.OnClickListener l) {
            if (activity != null && activity.get() != null) {
                setPositiveButton(activity.get().getResources().getString(stringId), l);

            }
            return this;
        }

        public AlertBuilder setPositiveButton(CharSequence charSequence, View.OnClickListener l) {
            this.positiveText = charSequence;
            this.positiveListener = l;
            return this;
        }

        public AlertBuilder setNeutralButton(int stringId, View.OnClickListener l) {
            if (activity != null && activity.get() != null) {
                // Neutral has only this id-based setter, so the fields are assigned directly here.
                this.neutralText = activity.get().getResources().getString(stringId);
                this.neutralListener = l;
            }
            return this;
        }

        public NABBaseAlertDialog create() {
            NABBaseAlertDialog dialog = new NABBaseAlertDialog();
            dialog.activity = this.activity;
            // Always the dynamic layout; unlike createWithSize, no animations or typefaces are
            // set.
            dialog.layoutId = R.layout.base_alertdialog_dynamic;

            // Runs before setButton so each button receives the shared listener rather than null.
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
            return dialog;
        }
    }
}

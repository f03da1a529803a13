/*
 * Runs a dialog-like fragment: a layout inflated into the activity's content container, plus a
 * separate transparent window over the action bar area that cancels the dialog when tapped. showIn
 * adds the fragment with a back-stack entry and marks it ENTERING. Each onResume then applies
 * queued view updates to the header and plays the animation queue that matches the current state.
 * The enter queue chains into the exit queue on finishing, and the state becomes SHOWING. dismiss
 * closes the window and builds a removal transaction that is committed only when the dismiss queue
 * finishes. The animation listeners toggle inputLocked, which decides whether the footer keeps
 * touches or lets them reach the root view's cancelling listener.
 */
package com.zalsavel.mangarock.android.shaolin.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import unnamed.AnimatedDialog.AnimationQueue;
import unnamed.AnimatedDialog.VisibilityListener;

/**
 * The layout must have a ViewGroup root with at least one child, because the header and footer are
 * read by child index.
 */
public class NABBaseFragmentDialog extends Fragment {
    protected int layoutId;
    protected ViewGroup rootView;
    /**
     * First child of the root. findDialogView, the queued view updates and the bound animations
     * look only inside this subtree.
     */
    protected View headerView;
    /**
     * Last child of the root. In a layout with a single child it is the same view as headerView.
     */
    protected View footerView;
    /**
     * Built by dismiss and committed by the dismiss queue's finish listener, then set back to null
     * so it commits at most once.
     */
    private FragmentTransaction pendingTransaction;
    private boolean cancelable = true;
    private boolean blockBack = false;
    private boolean showing;
    private Dialog.OnCancelListener onCancelListener;
    /**
     * When false, taps on the root view and on the action-bar window no longer cancel, but dismiss
     * still works when called directly.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnCancelListener(Dialog.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * True from show until dismiss, whether or not the fragment has been added or resumed yet.
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * A tap that cancels: dismisses and tells the cancel listener.
     */
    private void cancel() {
        // Each touch of a gesture arrives here; only the first one cancels.
        if (showing) {
            dismiss(getActivity());
            if (onCancelListener != null) {
                onCancelListener.onCancel(dialog);
            }
        }
    }

    /**
     * Selects which animation queue onResume replays: the enter queue, the exit queue, or the
     * dismiss queue.
     */
    private static final int ENTERING = 0;
    private static final int SHOWING = 1;
    private static final int DISMISSING = 2;

    /**
     * A separate window that createDialog rebuilds on each onCreateView.
     */
    private Dialog dialog;

    /**
     * A new instance also draws its own tag at construction, and cancelable defaults to true.
     */
    public static NABBaseFragmentDialog newInstance(int xmlId) {
        NABBaseFragmentDialog fragmentDialog = new NABBaseFragmentDialog();
        fragmentDialog.layoutId = xmlId;
        return fragmentDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retained across configuration changes, so the queued updates, animations, state and tag
        // stay on this instance while only the views are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the framework makes anew after the process was killed gets its layout back
        // from the saved state.
        if (savedInstanceState != null)
            layoutId = savedInstanceState.getInt("layout_id", layoutId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("layout_id", layoutId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching to the container; the fragment transaction
        // attaches it.
        rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
        headerView = rootView.getChildAt(0);
        footerView = rootView.getChildAt(rootView.getChildCount() - 1);
        footerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While input is unlocked the footer consumes its touches, so they do not fall
                // through to the root view's listener, which cancels.
                return !inputLocked;
            }
        });
        // A new window is created and shown on every view creation, including after recreation;
        // onDestroyView closes it with the view.
        createDialog();
        if (dialog != null)
            dialog.show();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The isShowing check covers the case where dismiss() has already closed this window.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroyView();
    }

    // Transparent window covering the action bar area; a tap on it dismisses when cancelable.
    private void createDialog() {
        dialog = new Dialog(getActivity());
        // The window ignores the back key and outside touches itself; cancelling goes only through
        // the content's click listener.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With no dim and a non-modal window, touches outside the action-bar strip pass to the
        // windows behind it.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        int width, height;
        width = getActivity().getResources().getDisplayMetrics().widthPixels;
        // With no framework action bar, the theme's actionBarSize is used, falling back to 60 dp;
        // for example, at density 2.0 the fallback is 120 px.
        if (getActivity().getActionBar() == null) {
            TypedArray styledAttributes =
                    getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            height = (int) (styledAttributes.getDimension(0, getActivity().getResources()
                    .getDisplayMetrics().density * 60));
            styledAttributes.recycle();
        } else {
            height = getActivity().getActionBar().getHeight();
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Anchored at the top-left corner and spanning the full display width.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = width;
        params.height = height;
        dialog.getWindow().setAttributes(params);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cancelable)
                    cancel();
            }
        });
        dialog.setContentView(relativeLayout, layoutParams);
    }

    public void show(FragmentActivity activity) {
        showIn(activity, android.R.id.content);
    }

    public void showIn(FragmentActivity activity, int containerId) {
        try {
            FragmentManager transaction = activity.getSupportFragmentManager();

            // Remove any previously existed instance of this class.
            Fragment fragment = transaction.findFragmentByTag(tag);
            // Tags come from the construction time in milliseconds, so two instances created in
            // the same millisecond share a tag and showing one removes the other.
            if (fragment != null) {
                transaction.beginTransaction().remove(fragment).commit();
            }

            // These are set before the commit, so isShowing is true at once and the first onResume
            // plays the enter queue.
            state = ENTERING;
            showing = true;

            FragmentTransaction ft = transaction.beginTransaction();
            // The back-stack entry lets a back press pop this addition and remove the fragment.
            ft.add(containerId, this, tag);
            ft.addToBackStack(null);
            ft.commit();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    public void dismiss(FragmentActivity activity) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        state = DISMISSING;
        showing = false;
        // The removal is held back so that the views stay attached while the dismiss animations
        // play.
        pendingTransaction = activity.getSupportFragmentManager().beginTransaction();
        pendingTransaction.remove(this);
        // The dismiss queue's finish listener is attached in initAnimators during onResume.
        dismissAnimator.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This listener consumes every touch that no child took; it cancels only when cancelable
        // is set.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (cancelable)
                    cancel();
                return true;
            }
        });
        // Unless blockBack is set, every key reaching the root is consumed. With blockBack set,
        // the key passes on and the state is marked DISMISSING.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (blockBack) {
                    state = DISMISSING;
                    return false;
                }
                return true;
            }
        });
        resumed = true;
        // Updates are applied and animations rebound on every resume, because the views may be new
        // ones created after recreation.
        applyViewUpdates();
        initAnimators();
        // After a resume, SHOWING replays the exit queue rather than the enter queue, and
        // DISMISSING replays the dismiss queue.
        if (state == ENTERING) {
            enterAnimator.start();
        } else if (state == SHOWING) {
            exitAnimator.start();
        } else {
            dismissAnimator.start();
        }
        // Asks for focus so the root view's key listener can receive key events.
        rootView.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    private boolean resumed;

    public boolean isDialogResumed() {
        return resumed;
    }

    public View findDialogView(int id) {
        // Returns null before onCreateView has set the header.
        return headerView == null ? null : headerView.findViewById(id);
    }

    private ArrayList<Pair<Integer, Animation>> exitAnimations = new ArrayList<>();

    /**
     * Ids are resolved against the header only when onResume binds the queues; ids not found there
     * are skipped.
     */
    public boolean addExitAnimation(int id, Animation anim) {
        return exitAnimations == null ? false : exitAnimations.add(new Pair<>(id, anim));

    }

    private ArrayList<Pair<Integer, Animation>> enterAnimations = new ArrayList<>();

    public boolean addEnterAnimation(int id, Animation anim) {
        return enterAnimations == null ? false : enterAnimations.add(new Pair<>(id, anim));
    }

    private ArrayList<Pair<Integer, Animation>> dismissAnimations = new ArrayList<>();

    public boolean addDismissAnimation(int id, Animation anim) {
        return dismissAnimations == null ? false : dismissAnimations.add(new Pair<>(id, anim));
    }

    public enum ViewProperty {
        TEXTVIEW_TEXT, TYPEFACE, ONCLICK_LISTENER, BUTTON_TEXT, VISIBILITY
    }

    /**
     * The value must match the action: a CharSequence for the text actions, a Typeface, a
     * View.OnClickListener, or, for VISIBILITY, a String holding an int.
     */
    public boolean setViewProperty(int viewID, Object value, ViewProperty action) {
        return addPendingUpdate(new ViewUpdate(viewID, value, action));
    }

    public static class ViewUpdate {
        public int viewId;
        public Object value;
        public ViewProperty action;

        public ViewUpdate(int viewId, Object value, ViewProperty action) {
            this.viewId = viewId;
            this.value = value;
            this.action = action;
        }

    }

    /**
     * Updates are never removed from the list. All of them are reapplied in insertion order on
     * every onResume, and one queued after a resume shows only at the next resume.
     */
    public boolean addPendingUpdate(ViewUpdate update) {
        return viewUpdates == null ? false : viewUpdates.add(update);
    }

    /**
     * Any exception is caught here, including a cast failure when the id names a view that is not
     * a Button.
     */
    private void setOnClick(int id, android.view.View.OnClickListener listener) {
        try {
            Button button = (Button) findDialogView(id);
            if (button != null)
                button.setOnClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setButtonText(int id, CharSequence s) {
        try {
            Button button = (Button) findDialogView(id);
            if (button != null)
                button.setText(s);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    protected void setTextViewText(int id, CharSequence s) {
        try {
            TextView textView = (TextView) findDialogView(id);
            if (textView != null)
                textView.setText(s);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private void setVisibility(int id, Object param) {
        try {
            View view = findDialogView(id);
            // The value is parsed as an int, for example "8" becomes View.GONE. A non-String value
            // or a non-numeric string is logged and ignored.
            int val = Integer.valueOf((String) param);
            if (view != null)
                view.setVisibility(val);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setTypeface(int id, Typeface t) {
        try {
            TextView textView = (TextView) findDialogView(id);
            if (textView != null)
                textView.setTypeface(t);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<ViewUpdate> viewUpdates = new ArrayList<>();

    /**
     * The value casts happen here, outside the helpers' try blocks, so a value of the wrong type
     * for its action throws from this method.
     */
    private void applyViewUpdates() {
        ViewUpdate tmp;
        Iterator<ViewUpdate> iterator = viewUpdates.iterator();
        while (iterator.hasNext()) {
            tmp = iterator.next();
            if (headerView.findViewById(tmp.viewId) != null) {
                switch (tmp.action) {
                    case TEXTVIEW_TEXT:
                        setTextViewText(tmp.viewId, (CharSequence) tmp.value);
                        break;
                    case BUTTON_TEXT:
                        setButtonText(tmp.viewId, (CharSequence) tmp.value);
                        break;
                    case VISIBILITY:
                        // A null value is skipped only for VISIBILITY and ONCLICK_LISTENER; the
                        // text and typeface actions pass null through.
                        if (tmp.value != null)
                            setVisibility(tmp.viewId, tmp.value);
                        break;
                    case TYPEFACE:
                        setTypeface(tmp.viewId, (Typeface) tmp.value);
                        break;
                    case ONCLICK_LISTENER:
                        if (tmp.value != null)
                            setOnClick(tmp.viewId, (View.OnClickListener) tmp.value);
                }
            }
        }
    }

    private void bindAnimations(List<Pair<Integer, Animation>> from, AnimationQueue to) {
        // Clearing first keeps repeated resumes from adding the same animations twice.
        to.clear();
        Iterator<Pair<Integer, Animation>> iterator = from.iterator();
        Pair<Integer, Animation> tmp;
        View view;
        while (iterator.hasNext()) {
            tmp = iterator.next();
            view = headerView.findViewById(tmp.first);
            if (view != null)
                to.addAnimation(view, tmp.second);
        }
    }

    /**
     * Starting any of the three queues unlocks input. When the enter queue finishes it starts the
     * exit queue and sets SHOWING, and when the exit queue finishes it locks input again.
     */
    private void initAnimators() {
        bindAnimations(enterAnimations, enterAnimator);
        enterAnimator.setListener(new VisibilityListener() {

            @Override
            public void onStarted() {
                setInputLocked(false);
            }

            @Override
            public void onFinished() {
                exitAnimator.start();
                state = SHOWING;
            }
        });
        bindAnimations(dismissAnimations, dismissAnimator);
        dismissAnimator.setListener(new VisibilityListener() {

            @Override
            public void onStarted() {
                setInputLocked(false);
            }

            @Override
            public void onFinished() {
                if (pendingTransaction != null) {
                    pendingTransaction.commitAllowingStateLoss();
                    pendingTransaction = null;
                }

            }
        });
        bindAnimations(exitAnimations, exitAnimator);
        exitAnimator.setListener(new VisibilityListener() {

            @Override
            public void onStarted() {
                setInputLocked(false);
            }

            @Override
            public void onFinished() {
                setInputLocked(true);
            }
        });
    }

    /**
     * Used both to add this fragment and to find and remove a previous instance with the same tag
     * in showIn.
     */
    private String tag = generateTag();
    private int state = ENTERING;
    private boolean inputLocked = false;

    private static String generateTag() {
        GregorianCalendar calendar = new GregorianCalendar();
        return "NABBaseFragmentDialog_JohnDoe" + calendar.getTimeInMillis();
    }

    private AnimationQueue exitAnimator = new AnimationQueue();
    private AnimationQueue enterAnimator = new AnimationQueue();
    private AnimationQueue dismissAnimator = new AnimationQueue();

    /**
     * Locking makes the footer unfocusable and unclickable, and its touch listener then lets
     * touches through to the root view.
     */
    public void setInputLocked(boolean locked) {
        inputLocked = locked;
        if (footerView != null) {
            footerView.setFocusable(!inputLocked);
            footerView.setFocusableInTouchMode(!inputLocked);
            footerView.setClickable(!inputLocked);
        }
    }
}

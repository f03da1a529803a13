// Stand-in for the side-menu library the app was written against, which is not served: a small
// working replacement with only the members the app calls. The menu lies behind the content, which
// slides aside to show it.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View menu;
    private View content;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int maxWidth = Integer.MAX_VALUE;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private boolean slidingEnabled = true;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    private final int touchSlop;
    private float downX;
    private float startTranslation;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setMenu(int layoutRes) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyFade();
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Moves the activity's window content (SLIDING_WINDOW) or its content view (SLIDING_CONTENT)
     * into this view, above the menu.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();

        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View above = parent.getChildAt(0);
        parent.removeView(above);
        if (above.getBackground() == null) {
            above.setBackgroundResource(background);
        }
        setContent(above);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        // Any value is accepted and anything but RIGHT acts as LEFT, while the library's setMode
        // throws for a mode other than LEFT, RIGHT or LEFT_RIGHT.
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        this.touchModeBehind = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    /**
     * The width of content that stays in view when the menu is open.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setMaxWidthRes(int resId) {
        maxWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * How far the menu is dimmed while closed, from 0 (not at all) to 1 (hidden).
     */
    public void setFadeDegree(float degree) {
        // Taken without a range check, while the library throws for a fade degree outside 0 to 1.
        fadeDegree = degree;
        applyFade();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        slideTo(true, animate);
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        slideTo(false, animate);
    }

    public void toggle() {
        slideTo(!menuShowing, true);
    }

    private int menuWidth() {
        return Math.max(0, Math.min(getWidth() - behindOffset, maxWidth));
    }

    /**
     * The content's offset with the menu open: to the right for a left menu.
     */
    private float openTranslation() {
        return mode == RIGHT ? -menuWidth() : menuWidth();
    }

    private void slideTo(final boolean open, boolean animate) {
        menuShowing = open;
        if (open && openListener != null) {
            openListener.onOpen();
        } else if (!open && closeListener != null) {
            closeListener.onClose();
        }
        Runnable done = new Runnable() {
            @Override
            public void run() {
                if (open && openedListener != null) {
                    openedListener.onOpened();
                } else if (!open && closedListener != null) {
                    closedListener.onClosed();
                }
            }
        };
        if (content == null) {
            done.run();
            return;
        }
        float target = open ? openTranslation() : 0;
        content.animate().cancel();
        if (animate && getWidth() > 0) {
            content.animate().translationX(target).setDuration(250).withEndAction(done).start();
        } else {
            content.setTranslationX(target);
            done.run();
        }
        invalidate();
    }

    private void applyFade() {
        if (menu != null) {
            float width = Math.abs(openTranslation());
            float open = content == null || width == 0 ? (menuShowing ? 1 : 0) : Math.abs(content.getTranslationX()) / width;
            menu.setAlpha(1 - fadeDegree * (1 - open));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (menu != null) {
            int width = Math.max(0, Math.min(getMeasuredWidth() - behindOffset, maxWidth));
            menu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (menu != null && mode == RIGHT) {
            menu.layout(right - left - menu.getMeasuredWidth(), 0, right - left, bottom - top);
        }
        // A menu opened before the first layout gets its offset once the width is known.
        if (changed && content != null && menuShowing) {
            content.setTranslationX(openTranslation());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        applyFade();
        super.dispatchDraw(canvas);
        if (shadow != null && shadowWidth > 0 && content != null && content.getTranslationX() != 0) {
            int edge = (int) (content.getLeft() + content.getTranslationX());
            if (mode == RIGHT) {
                edge += content.getWidth();
                shadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
            } else {
                shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            }
            shadow.draw(canvas);
        }
    }

    /**
     * Whether a touch going down at x may start a drag, by the touch mode of the side it is on.
     */
    private boolean canDragFrom(float x) {
        int touchMode = menuShowing ? touchModeBehind : touchModeAbove;
        if (!slidingEnabled || content == null || touchMode == TOUCHMODE_NONE) {
            return false;
        }
        if (menuShowing || touchMode == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        float margin = 48 * getResources().getDisplayMetrics().density;
        return mode == RIGHT ? x > getWidth() - margin : x < margin;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = event.getX();
                startTranslation = content == null ? 0 : content.getTranslationX();
                // A touch on the content beside an open menu closes it.
                return menuShowing && content != null && isOnContent(downX);
            case MotionEvent.ACTION_MOVE:
                if (canDragFrom(downX) && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    return true;
                }
                break;
        }
        return false;
    }

    private boolean isOnContent(float x) {
        float left = content.getLeft() + content.getTranslationX();
        return x >= left && x <= left + content.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (content == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return canDragFrom(event.getX());
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = canDragFrom(downX);
                }
                if (dragging) {
                    float open = openTranslation();
                    float t = startTranslation + event.getX() - downX;
                    content.setTranslationX(open > 0 ? Math.max(0, Math.min(open, t)) : Math.min(0, Math.max(open, t)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float width = Math.abs(openTranslation());
                    slideTo(width > 0 && Math.abs(content.getTranslationX()) > width / 2, true);
                } else if (menuShowing) {
                    showContent(true);
                }
                dragging = false;
                return true;
        }
        return false;
    }
}

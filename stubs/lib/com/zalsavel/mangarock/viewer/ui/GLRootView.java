/*
 * Stand-in for the GL renderer's root view (a renderer): a plain view that lays out the content
 * pane, draws it with the platform canvas and hands it the touches. While frozen it asks for no
 * redraw.
 */
package com.zalsavel.mangarock.viewer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.ContentPane;
import unnamed.ContentRoot;
import unnamed.DrawCanvas;
import unnamed.OrientationLocker;

public class GLRootView extends View implements ContentRoot {
    private ContentPane contentPane;
    private OrientationLocker orientationSource;
    private boolean frozen;

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOrientationSource(OrientationLocker source) {
        orientationSource = source;
    }

    @Override
    public void freeze() {
        frozen = true;
    }

    @Override
    public void unfreeze() {
        frozen = false;
        requestRender();
    }

    @Override
    public void setContentPane(ContentPane pane) {
        contentPane = pane;
        pane.layout(0, 0, getWidth(), getHeight());
        requestRender();
    }

    @Override
    public void setLightsOutMode(boolean enabled) {
        setSystemUiVisibility(enabled ? View.SYSTEM_UI_FLAG_LOW_PROFILE : 0);
    }

    @Override
    public void requestRender() {
        if (!frozen) {
            postInvalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (contentPane != null) {
            contentPane.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (contentPane != null) {
            contentPane.render(new DrawCanvas(canvas));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return contentPane != null && contentPane.dispatchTouchEvent(event);
    }
}

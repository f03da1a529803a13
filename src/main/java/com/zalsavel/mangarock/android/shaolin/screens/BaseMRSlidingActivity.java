package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalsavel.mangarock.android.shaolin.R;
import com.slidingmenu.lib.SlidingMenu;

import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.SlidingDelegate;

/**
 * Activity whose content is hosted by a SlidingDelegate. Content views, saved state, post-create
 * and key-up are passed to both the platform and the delegate.
 */
public class BaseMRSlidingActivity extends BaseMRFragmentActivity implements SlidingMenu.OnClosedListener, SlidingMenu.OnCloseListener, SlidingMenu.OnOpenListener, SlidingMenu.OnOpenedListener {
    protected static final Logger logger2 = LoggerFactory.getLogger();
    protected SlidingDelegate slidingDelegate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate must exist before any setContentView call, because setContentView(View,
        // params) forwards to it. Subclasses should set content only after calling this onCreate.
        slidingDelegate = new SlidingDelegate(this);
        slidingDelegate.onCreate(savedInstanceState);
        SlidingMenu sm = slidingDelegate.getSlidingMenu();
        sm.setMode(0);

        sm.setTouchModeAbove(1);
        sm.setTouchModeBehind(0);
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setMaxWidthRes(R.dimen.slidingmenu_max_width);
        sm.setFadeDegree(0.35f);

        // The activity registers itself for all four listeners. The callbacks below are empty, so
        // subclasses override them to react.
        sm.setOnClosedListener(this);
        sm.setOnCloseListener(this);
        sm.setOnOpenedListener(this);
        sm.setOnOpenListener(this);

        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Home opens the side menu instead of navigating up.
            case android.R.id.home: {
                showMenu();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        slidingDelegate.onPostCreate(savedInstanceState);
    }

    @Override
    public View findViewById(int id) {
        // Falls back to the delegate's lookup only when the platform lookup returns null.
        View v = super.findViewById(id);
        return v != null ? v : slidingDelegate.findViewById(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        slidingDelegate.onSaveInstanceState(outState);
    }

    @Override
    public void setContentView(int id) {
        // Inflating with a null parent drops the root's layout attributes, so the MATCH_PARENT
        // params from setContentView(View) apply instead.
        setContentView(getLayoutInflater().inflate(id, null));
    }

    @Override
    public void setContentView(View v) {
        setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams params) {
        super.setContentView(v, params);
        // The platform and the delegate receive the same view and params.
        slidingDelegate.setContentView(v, params);
    }

    public void setBehindContentViewRes(int id) {
        setBehindContentView(getLayoutInflater().inflate(id, null));
    }

    public void setBehindContentView(View v) {
        attachBehindView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void attachBehindView(View v, ViewGroup.LayoutParams params) {
        slidingDelegate.setBehindContentView(v, params);
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onOpened() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onClosed() {

    }

    public void hideMenu() {
        logger2.log("BaseMRSlidingActivity", "hide menu");
        slidingDelegate.hideMenu();
    }

    public void showMenu() {
        logger2.log("BaseMRSlidingActivity", "show menu");
        slidingDelegate.showMenu();
    }

    public void setSlidingEnabled(boolean b) {
        slidingDelegate.setSlidingEnabled(b);
    }

    public void setSlidingTouchMode(int tm) {
        slidingDelegate.getSlidingMenu().setTouchModeAbove(tm);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The delegate sees the key first. The activity handles it only when the delegate returns
        // false.
        boolean b = slidingDelegate.onKeyUp(keyCode, event);
        if (b) return b;

        return super.onKeyUp(keyCode, event);
    }
}

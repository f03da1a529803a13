/*
 * Wraps a SlidingMenu for an activity that forwards its lifecycle and view calls. onCreate must
 * run first: it builds the menu and reads whether the menu was open. Every method except
 * findViewById uses slidingMenu without a null check. onPostCreate attaches the menu to the window
 * and reopens it if needed, and onSaveInstanceState writes the flag back under the same key.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Gives an activity a side menu: the activity passes its lifecycle calls and its content and
 * menu views, and the SlidingMenu is attached to the window after onCreate.
 */
public class SlidingDelegate {
    private static final String KEY_MENU_SHOWING = "SlidingDelegate.menuShowing";
    private final Activity activity;
    private SlidingMenu slidingMenu;
    private boolean menuShowingOnCreate;

    public SlidingDelegate(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        slidingMenu = new SlidingMenu(activity);
        // A null bundle means a fresh start, so the menu starts closed.
        menuShowingOnCreate = savedInstanceState != null && savedInstanceState.getBoolean(KEY_MENU_SHOWING, false);
    }

    public void onPostCreate(Bundle savedInstanceState) {
        // Runs after the activity's own onCreate, so the content the activity set already exists
        // when the menu is attached in window mode.
        slidingMenu.attachToActivity(activity, SlidingMenu.SLIDING_WINDOW);
        if (menuShowingOnCreate) {
            // false skips the animation, so a restored menu appears already open.
            slidingMenu.showMenu(false);
        }
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public View findViewById(int id) {
        // Returns null before onCreate instead of throwing.
        return slidingMenu == null ? null : slidingMenu.findViewById(id);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_MENU_SHOWING, slidingMenu.isMenuShowing());
    }

    /**
     * Nothing is kept: the content view reaches the menu with the window content in onPostCreate.
     */
    public void setContentView(View v, ViewGroup.LayoutParams params) {
    }

    public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
        slidingMenu.setMenu(v);
    }

    public void showMenu() {
        slidingMenu.showMenu(true);
    }

    public void hideMenu() {
        // Hiding the menu means showing the content, with animation.
        slidingMenu.showContent(true);
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingMenu.setSlidingEnabled(enabled);
    }

    /**
     * Back closes an open menu.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // true tells the activity the key was handled; false lets its normal back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(true);
            return true;
        }
        return false;
    }
}

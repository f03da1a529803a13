/*
 * Keeps the application context in a static field for code that has no context at hand, and builds
 * the app's typefaces on request.
 */
package com.zalsavel.mangarock.android.shaolin;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

public class App extends Application {
    /**
     * Null until onCreate runs.
     */
    private static Context context;

    public static Context getContext() {
        return App.context;
    }

    public static Typeface getBoldTypeface() {
        // Each call goes through Typeface.create again; no instance is cached here.
        return Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    public static Typeface getLightTypeface() {
        return Typeface.create("sans-serif-light", Typeface.NORMAL);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.context = getApplicationContext();
    }
}

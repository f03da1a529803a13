/*
 * Provides a base fragment that logs each lifecycle callback under the subclass's simple name and
 * applies the stored app language in onCreate. It inflates a shared options menu and strips its
 * debug items outside internal builds. It forwards progress-dialog calls to the host activity when
 * that host is a BaseMRFragmentActivity, and it starts activities with Serializable extras. An
 * optional OnResumeListener is told of each resume.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;

import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;

import java.io.Serializable;
import java.util.Locale;

import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.DatabaseExporter;
import unnamed.CrashReporter;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.StreamUtils;

public class BaseMRFragment extends Fragment {

    protected AQuery activityHelper;

    protected OnResumeListener resumeListener;

    protected Logger logger = LoggerFactory.getLogger();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.log(getClass().getSimpleName() + ".onCreate()");
        // This runs in onCreate and uses getActivity(), so the fragment must already be attached.
        applyLocale();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.log(getClass().getSimpleName() + ".onCreateView()");

        // The base Fragment returns null here, so a subclass shows a UI only if it overrides this
        // method.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.log(getClass().getSimpleName() + ".onActivityCreated()");
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.log(getClass().getSimpleName() + ".onResume()");
        if (resumeListener != null) {
            resumeListener.onResumed(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.log(getClass().getSimpleName() + ".onDestroy()");
        ((BaseMRFragmentActivity) getActivity()).dismissProgressDialog();
    }

    public boolean onBackPressed() {
        logger.log(getClass().getSimpleName() + ".onBackPressed()");
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        logger.log(getClass().getSimpleName() + ".onCreateOptionsMenu()");
        inflater.inflate(R.menu.base_menu, menu);
        // Outside internal builds, the four debug and test items are removed before the menu is
        // shown.
        if (AppConfig.isInternalBuild() == false) {
            menu.removeItem(R.id.menu_send_log);
            menu.removeItem(R.id.menu_copy_database);
            menu.removeItem(R.id.menu_test_purchase);
            menu.removeItem(R.id.menu_test_sdcard);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        logger.log(getClass().getSimpleName() + ".onAttach()");
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        logger.log(getClass().getSimpleName() + ".onStart()");
        super.onStart();
    }

    @Override
    public void onPause() {
        logger.log(getClass().getSimpleName() + ".onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        logger.log(getClass().getSimpleName() + ".onStop()");
        super.onStop();
    }

    @Override
    public void onDetach() {
        logger.log(getClass().getSimpleName() + ".onDetach()");
        super.onDetach();
    }

    public void showProgressDialog(int dialogType, int progress, boolean animated) {
        FragmentActivity activity = getActivity();
        // All the progress-dialog helpers silently do nothing when the fragment is detached or the
        // host is another activity type.
        if (activity instanceof BaseMRFragmentActivity) {
            BaseMRFragmentActivity baseActivity = (BaseMRFragmentActivity) activity;
            baseActivity.showProgressDialog(dialogType, progress, animated);
        }
    }

    public void showProgressDialog(int type, int duration) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseMRFragmentActivity) {
            BaseMRFragmentActivity baseActivity = (BaseMRFragmentActivity) activity;
            baseActivity.showProgressDialog(type, duration);
        }
    }

    public void showProgressDialog(CharSequence title, CharSequence message) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseMRFragmentActivity) {
            BaseMRFragmentActivity baseActivity = (BaseMRFragmentActivity) activity;
            baseActivity.showProgressDialog(title, message);
        }
    }

    public void dismissProgressDialog() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseMRFragmentActivity) {
            BaseMRFragmentActivity baseActivity = (BaseMRFragmentActivity) activity;
            baseActivity.dismissProgressDialog();
        }
    }

    public AQuery getActivityHelper() {
        // Created on the first call and bound to the activity current at that time, then reused.
        if (activityHelper == null)
            activityHelper = new AQuery(getActivity());
        return activityHelper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send_log:
                if (AppConfig.isInternalBuild()) {
                    CrashReporter.getInstance().reportError(null);
                }
                break;
            case R.id.menu_copy_database:
                if (AppConfig.isInternalBuild()) {
                    DatabaseExporter.exportDatabase();
                }
                break;
        }
        // The superclass result is returned even for items handled above, so handling them does
        // not mark the selection as consumed.
        return super.onOptionsItemSelected(item);
    }

    public void startActivityWithExtras(Class<? extends Activity> actyClass, Serializable... args) {
        Intent i = new Intent(getActivity(), actyClass);
        i.putExtras(StreamUtils.toBundle(args));
        startActivity(i);
    }

    public void startActivityForResultWithExtras(int requestCode, Class<? extends Activity> actyClass, Serializable... args) {
        Intent i = new Intent(getActivity(), actyClass);
        i.putExtras(StreamUtils.toBundle(args));
        startActivityForResult(i, requestCode);
    }

    void applyLocale() {
        String locale = AppPreferences.getAppLanguage();
        if (locale != null) {
            // For example, a stored "fr" becomes new Locale("fr"). Locale.setDefault changes the
            // default for the whole process, and a null preference leaves everything unchanged.
            Locale myLocale = new Locale(locale);
            Locale.setDefault(myLocale);
            // A fresh Configuration carrying only the locale is passed, with null display metrics,
            // to the base context's resources.
            Configuration config = new Configuration();
            config.locale = myLocale;
            getActivity().getBaseContext().getResources().updateConfiguration(config, null);
        }
    }

    void showToast(String msg, int duration) {
        // Uses the application context, so this works whether or not the fragment is attached.
        Toast.makeText(App.getContext(), msg, duration).show();
    }

    void showToastResource(int id, int duration) {
        // getString resolves through the fragment's resources, so this call needs the fragment to
        // be attached.
        Toast.makeText(App.getContext(), getString(id), duration).show();
    }

    public void setOnResumeListener(OnResumeListener onResumeListener) {
        // Only one listener is kept; setting a new one replaces the old, and null turns
        // notification off.
        this.resumeListener = onResumeListener;
    }

    /**
     * Called from onResume on every resume, after the superclass call and the log line.
     */
    public interface OnResumeListener {
        public void onResumed(BaseMRFragment fragment);
    }
}

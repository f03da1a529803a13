/*
 * Base for fragment-hosting screens that repeats BaseMRActivity's create-time setup (custom
 * action-bar title view, stored locale, soft input hooks), menu handling and per-resume crash
 * registration, and adds more on top. It tracks a single progress dialog in one field: each show
 * dismisses the previous one, builds a NABBaseFragmentDialog with the bold typeface read in
 * onCreate and three animations built lazily and reused, and onDestroy dismisses whatever remains.
 * Internal builds also get a purchase toggle and a download-storage picker. Helpers pack
 * Serializable extras through StreamUtils.toBundle into intents and results, and run fragment
 * transactions against android.R.id.content.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.NABBaseFragmentDialog;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.CrashReporter;
import unnamed.DatabaseExporter;
import unnamed.DebugFlags;
import unnamed.HttpRequestException;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.StorageTracker;
import unnamed.StreamUtils;
import unnamed.ThrowableHandler;

public class BaseMRFragmentActivity extends FragmentActivity implements ThrowableHandler {

	/**
	 * Static, so one logger is shared by every instance of every subclass.
	 */
	protected static final Logger logger = LoggerFactory.getLogger();
	View actionBarView;
	/**
	 * The most recently created progress dialog; overwritten on each show and not cleared on
	 * dismiss, so it can refer to one already gone.
	 */
	private NABBaseFragmentDialog dialog = null;
	/**
	 * Created on first use in createAndShowDialog and reused by every later dialog from this
	 * activity.
	 */
	private Animation fadeOutAnimation, fadeInAnimation, preloaderAnimation;
	private Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyActionBarCustomView();
		updateLocale();
		logger.log(this.getLocalClassName() + ".onCreate()");
		if (shouldApplySoftInputMode()) {
			applySoftInputMode();
		}

		// Read here, after setup, so a dialog created before onCreate would be given a null
		// typeface.
		typeface = App.getBoldTypeface();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLocale();
	}

	private void applyActionBarCustomView() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			if (actionBarView == null) {
				LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// get the custom text view

				actionBarView = inflator.inflate(R.layout.actionbar_textview, null);

			}
			actionBar.setCustomView(actionBarView);
		}
	}

	void updateLocale() {
		String lang = AppPreferences.getAppLanguage();
		if (lang != null) {
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, null);
		}
	}

	// shouldAdjustResize() picks an always hidden or a visible keyboard,
	// useAlternateSoftInput() picks panning instead of resizing
	private void applySoftInputMode() {
		if (shouldAdjustResize()) {
			getWindow().setSoftInputMode((!useAlternateSoftInput() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			getWindow().setSoftInputMode((!useAlternateSoftInput() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	protected boolean shouldApplySoftInputMode() {
		return true;
	}

	protected boolean shouldAdjustResize() {
		return true;
	}

	protected boolean useAlternateSoftInput() {
		return false;
	}

	public Context asContext() {
		return this;
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
		logger.log(this.getLocalClassName() + ".onStop()");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		logger.log(this.getLocalClassName() + ".onResume()");

		// register HockeyApp
		registerCrashManager();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses any progress dialog still showing so it does not outlive the activity.
		dismissProgressDialog();

		logger.log(this.getLocalClassName() + ".onDestroy()");
	}

	@Override
	public void setTitle(CharSequence title2) {
		if (actionBarView != null) {
			TextView title = (TextView) actionBarView.findViewById(R.id.title);
			if (title != null) {
				title.setText(title2);
			}
		}
	}

	@Override
	public void setTitle(int resId) {
		if (actionBarView != null) {
			TextView title = (TextView) actionBarView.findViewById(R.id.title);
			if (title != null) {
				title.setText(resId);
			}
		}
	}

	public NABBaseFragmentDialog showProgressDialog(final int titleId, final int messageId) {
		// An id of zero or less means no text, and that part is passed as null. For example,
		// showProgressDialog(0, R.string.x) shows a message with no title.
		return showProgressDialog(titleId > 0 ? getString(titleId) : null, messageId > 0 ? getString(messageId) : null, true, null);
	}
	
	/**
	 * Same id rule as the two-argument overload, but the caller picks whether a back press can
	 * cancel.
	 */
	public NABBaseFragmentDialog showProgressDialog(final int titleId, final int messageId, boolean isCancelable) {
		return showProgressDialog(titleId > 0 ? getString(titleId) : null, messageId > 0 ? getString(messageId) : null, isCancelable, null);
	}

	/**
	 * Cancelable, with no cancel listener.
	 */
	public NABBaseFragmentDialog showProgressDialog(final CharSequence title, final CharSequence message) {
		return showProgressDialog(title, message, true, null);
	}

	public NABBaseFragmentDialog showProgressDialog(final CharSequence title, final CharSequence message,
												final boolean cancelable, final Dialog.OnCancelListener onCancel)
	{
		// Dismissing first keeps at most one tracked progress dialog showing.
		dismissProgressDialog();

		// While finishing no dialog is created, and the caller gets the field as it is: the
		// previous, now dismissed, dialog or null.
		return (!isFinishing()) ? createAndShowDialog(title, message, cancelable, onCancel) : dialog;
	}

	public NABBaseFragmentDialog createAndShowDialog(CharSequence title, CharSequence message,
												  final boolean cancelable, final Dialog.OnCancelListener onCancel) {

		// A new dialog on each call; the old reference is replaced even if a caller still holds
		// it.
		dialog = NABBaseFragmentDialog.newInstance(R.layout.mr_customdiag3);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(onCancel);
		// Title and message each get their text and the bold typeface; a null title or message
		// from the int overloads is passed through as null text.
		dialog.setViewProperty(R.id.mr_customdiag_message3, message, NABBaseFragmentDialog.ViewProperty.TEXTVIEW_TEXT);
		dialog.setViewProperty(R.id.mr_customdiag_message3, typeface, NABBaseFragmentDialog.ViewProperty.TYPEFACE);
		dialog.setViewProperty(R.id.mr_customdiag_title3, title, NABBaseFragmentDialog.ViewProperty.TEXTVIEW_TEXT);
		dialog.setViewProperty(R.id.mr_customdiag_title3, typeface, NABBaseFragmentDialog.ViewProperty.TYPEFACE);

		if (preloaderAnimation == null) {
			createPreloaderAnimation();
		}
		// The endlessly spinning preloader animation goes on the preloader view; the fades go on
		// the dialog's relative layout for entry and dismissal.
		dialog.addExitAnimation(R.id.mr_customdiag_preloader3, preloaderAnimation);

		if (fadeInAnimation == null) {
			createFadeInAnimation();
		}
		dialog.addEnterAnimation(R.id.mr_customdiag_relative3, fadeInAnimation);

		if (fadeOutAnimation == null) {
			createFadeOutAnimation();
		}
		dialog.addDismissAnimation(R.id.mr_customdiag_relative3, fadeOutAnimation);

		dialog.show(this);

		return dialog;
	}

	private void createFadeOutAnimation() {
		// Opacity 1 to 0 over 1000 ms, slowing toward the end.
		fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(1000L);
		fadeOutAnimation.setInterpolator(new DecelerateInterpolator());
	}

	private void createFadeInAnimation() {
		// Mirror of the fade-out: transparent to opaque in 1000 ms, decelerating.
		fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(1000L);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
	}

	private void createPreloaderAnimation() {
		// 0 to 1800 degrees (five turns) around the view's centre in 5000 ms is 360 degrees per
		// second at a linear rate; since 1800 is a whole number of turns, each RESTART is seamless
		// and INFINITE repeats keep it spinning.
		preloaderAnimation = new RotateAnimation(0, 360 * 5, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		preloaderAnimation.setDuration(5000L);
		preloaderAnimation.setInterpolator(new LinearInterpolator());
		preloaderAnimation.setRepeatCount(Animation.INFINITE);
		preloaderAnimation.setRepeatMode(Animation.RESTART);
	}

	public void dismissProgressDialog() {
		// Only a dialog that is currently showing is dismissed; any exception from dismissing is
		// logged by its message and swallowed.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss(this);
			} catch (Exception e) {
				logger.log(e.getMessage());
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		logger.log(this.getLocalClassName() + ".onLowMemory()");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base_menu, menu);
		// Runs before the build check, so this item must exist in base_menu; its label follows the
		// current flag, e.g. Un-purchase after a test purchase.
		menu.findItem(R.id.menu_test_purchase).setTitle(DebugFlags.enabled ? "Un-purchase" : "Purchase");

		if (!AppConfig.isInternalBuild())
		{
			menu.removeItem(R.id.menu_send_log);
			menu.removeItem(R.id.menu_copy_database);
			menu.removeItem(R.id.menu_test_purchase);
            menu.removeItem(R.id.menu_test_sdcard);
		}

		return super.onCreateOptionsMenu(menu);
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
			case R.id.menu_test_purchase:
				if (AppConfig.isInternalBuild()) {
					// Example: flag false; tapping sets it true, stores premium true, and
					// invalidateOptionsMenu rebuilds the menu so the item now reads Un-purchase.
					DebugFlags.enabled = !DebugFlags.enabled;
					logger.log("Activity", DebugFlags.enabled ? "Test: Purchased" : "Test: Un-purchased");
					AppPreferences.setPremiumVersion(DebugFlags.enabled);
					invalidateOptionsMenu();
				}
				break;

            case R.id.menu_test_sdcard:
                if (AppConfig.isInternalBuild()) {
                    Map<String, String> storageLocs = StorageTracker.getStorageLocations();
                    // Two parallel arrays sized to the map: items holds the shown "location: key"
                    // labels and keys the raw keys at the same index, so the tapped index maps
                    // back to a key. For a one-entry map {k: v}, items[0] is "v: k" and picking it
                    // stores "k".
                    final String[] items = new String[storageLocs.keySet().size()];
                    final String[] keys = new String[storageLocs.keySet().size()];

                    int i = 0;
                    for (String key: storageLocs.keySet()) {
                        logger.debug("Storage", key + ": " + storageLocs.get(key));
                        keys[i] = key;
                        items[i++] = storageLocs.get(key) + ": " + key;
                    }

                    new AlertDialog.Builder(this)
                            .setTitle("Please select a location to save downloads")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppPreferences.setDownloadsStorage(keys[which]);
                                    Toast.makeText(getApplicationContext(), items[which] + " is selected", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .create()
                            .show();
                }
                break;
		}

		// Every item, handled or not, ends by returning super's result.
		return super.onOptionsItemSelected(item);
	}

	public void closeKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void finishWithResult(int resultCode, Serializable... extras) {
        // With no extras only the result code is set, e.g. finishWithResult(RESULT_OK); otherwise
        // the extras travel as a bundle in a data intent.
        if (extras == null || extras.length == 0) {
            setResult(resultCode);
            finish();
        }
        else {
            Bundle bundle = StreamUtils.toBundle(extras);
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(resultCode, intent);
            finish();
        }
    }

	public void startActivityWithExtras(Class<? extends Activity> activityClass, Serializable... extras) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(StreamUtils.toBundle(extras));
        startActivity(intent);
    }

	public void startActivityClearTop(Class<? extends Activity> activityClass, Serializable... extras) {
		Intent intent = new Intent(this, activityClass);
		intent.putExtras(StreamUtils.toBundle(extras));
		// NEW_TASK with CLEAR_TOP: if the target is already in the task, the activities above it
		// are closed rather than a new copy being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

    public void startActivityForResultWithExtras(int requestCode, Class<? extends Activity> activityClass, Serializable... extras) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(StreamUtils.toBundle(extras));
        // The result comes back to onActivityResult under requestCode.
        startActivityForResult(intent, requestCode);
    }

	public void addFragment(Fragment fragment, int enterAnimationId, int exitAnimationId, boolean addToBackStack) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Animation ids of 0 mean no animation; custom animations apply only to operations
			// added after this call, so it comes first.
			ft.setCustomAnimations(enterAnimationId, exitAnimationId);
			// add puts the fragment into the window's root content container on top of whatever is
			// already there.
			ft.add(android.R.id.content, fragment);
			if (addToBackStack) {
				// An unnamed back stack entry lets the back key undo this add.
				ft.addToBackStack(null);
			}
			// commit is asynchronous and throws if called after the activity has saved its state.
			ft.commit();
		}
	}

	public void addFragmentWithTag(Fragment fragment, String tag) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Added with no animation and no back stack entry; the tag is what findFragmentByTag
			// later looks up.
			ft.add(android.R.id.content, fragment, tag);
			ft.commit();
		}
	}

	public void replaceFragment(Fragment fragment) {
		// Zero ids, so the replacement has no animation.
		replaceFragment(fragment, 0, 0);
	}

	public void replaceFragment(Fragment fragment, int enterAnimationId, int exitAnimationId) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(enterAnimationId, exitAnimationId);
			// replace removes every fragment currently in the content container before adding this
			// one.
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}
	}

	public void showFragment(Fragment fragment, int enterAnimationId, int exitAnimationId) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(enterAnimationId, exitAnimationId);
			// show and hide only change the visibility of a fragment that is already added; they
			// neither add nor remove it.
			ft.show(fragment);
			ft.commit();
		}
	}

	public void hideFragment(Fragment fragment, int enterAnimationId, int exitAnimationId) {
		if (fragment != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setCustomAnimations(enterAnimationId, exitAnimationId);
			ft.hide(fragment);
			ft.commit();
		}
	}

	public Fragment findFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public void handleThrowable(final Throwable throwable) {
		// Posted to the UI thread so worker threads may call this; only HttpRequestException
		// produces the no-internet toast, and other throwables are ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (throwable instanceof HttpRequestException) {
					Toast.makeText(getApplicationContext(), getString(R.string.common_no_internet), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	private void registerCrashManager() {
		// Same per-resume registration as BaseMRActivity, skipped in internal builds.
		if (!AppConfig.isInternalBuild()) {
			CrashManager.register(this, AppConfig.getHockeyAppId(), new CrashManagerListener() {
				@Override
				public boolean onCrashesFound() {
					return true;
				}
			});
		}
	}

	public void showToast(int resId, int duration) {
		showToast(getString(resId), duration);
	}

	public void showToast(String msg, int duration) {
		Toast msgToast = Toast.makeText(this, msg, duration);
		msgToast.show();
	}
}

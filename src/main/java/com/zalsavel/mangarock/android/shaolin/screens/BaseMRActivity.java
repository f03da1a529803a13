/*
 * Base for plain Activity screens: on create it installs an inflated custom action-bar view,
 * applies the language stored in AppPreferences as the locale, and sets the keyboard mode from
 * three overridable hooks. The setTitle overrides write into that custom view, so titles set after
 * super.onCreate land there. Each resume registers the crash manager outside internal builds, and
 * the options menu inflates a shared base menu whose debug items are stripped in the same case.
 * Lifecycle callbacks are logged by class name.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavel.mangarock.android.shaolin.R;

import java.util.Locale;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.CrashReporter;
import unnamed.DatabaseExporter;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.ThrowableHandler;

@Deprecated
public class BaseMRActivity extends Activity implements ThrowableHandler {
	protected Logger logger = LoggerFactory.getLogger();
	private ProgressDialog progressDialog = null;
	/**
	 * Inflated at most once and reused; stays null when the window has no action bar, which makes
	 * both setTitle overloads do nothing.
	 */
	View actionBarView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before updateLocale and before a subclass's own onCreate code, so a subclass
		// calling setTitle after super.onCreate finds actionBarView ready.
		applyActionBarCustomView();
		updateLocale();
		logger.log(this.getLocalClassName() + "onCreate()");
		if (shouldApplySoftInputMode()) {
			applySoftInputMode();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the chosen language after configuration changes, which may carry the device
		// locale again.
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
		// A null preference leaves the system locale untouched; a non-null value becomes both the
		// process-wide default via Locale.setDefault and the locale of this context's resources.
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
			// With the default hooks this is SOFT_INPUT_ADJUST_RESIZE |
			// SOFT_INPUT_STATE_ALWAYS_HIDDEN; overriding useAlternateSoftInput to return true
			// swaps in ADJUST_PAN while keeping the hidden state.
			getWindow().setSoftInputMode((!useAlternateSoftInput() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			getWindow().setSoftInputMode((!useAlternateSoftInput() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Return false in a subclass to skip applySoftInputMode entirely and leave the window's soft
	 * input mode as it is.
	 */
	protected boolean shouldApplySoftInputMode() {
		return true;
	}

	protected boolean shouldAdjustResize() {
		return true;
	}

	protected boolean useAlternateSoftInput() {
		return false;
	}


	@Override
	protected void onStart() {
		super.onStart();
		logger.log(this.getLocalClassName() + "onStart()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		logger.log(this.getLocalClassName() + "onStop()");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.log(this.getLocalClassName() + "onResume()");

		// register HockeyApp
		registerCrashManager();
	}

	private void registerCrashManager() {
		if (!AppConfig.isInternalBuild()) {
			CrashManager.register(this, AppConfig.getHockeyAppId(), new CrashManagerListener() {
				@Override
				public boolean onCrashesFound() {
					return true;
				}
			});
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logger.log(this.getLocalClassName() + "onDestroy()");
	}

	@Override
	public void setTitle(CharSequence title2) {
		// Does not call super, so the window's own title is never set; only the custom view's
		// title TextView changes.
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

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		logger.log(this.getLocalClassName() + "onLowMemory()");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base_menu, menu);

		// Non-internal builds lose the four debug items right after inflation, so
		// onOptionsItemSelected only sees them in internal builds.
		if (!AppConfig.isInternalBuild()) {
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
			case R.id.menu_send_log: {
				if (AppConfig.isInternalBuild()) {
					CrashReporter.getInstance().reportError(null);
				}

				break;
			}
			case R.id.menu_copy_database: {
				if (AppConfig.isInternalBuild()) {
					DatabaseExporter.exportDatabase();
				}
				break;
			}
			default:
				break;
		}
		// Handled items still fall through to super, and its result is returned in every case.
		return super.onOptionsItemSelected(item);
	}

	public void closeKeyboard(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Any view in the window whose keyboard should close works, since only its window token is
		// used.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	@Override
	public void handleThrowable(Throwable throwable) {
	}
	
	public void showToast(int resId, int duration) {
		showToast(getString(resId), duration);
	}

	public void showToast(String msg, int duration) {
		Toast msgToast = Toast.makeText(this, msg, duration);
		msgToast.show();
	}
}

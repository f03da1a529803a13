/*
 * Counts taps on the screen's content area and, when at least seven taps land before a delayed
 * check runs, offers a dialog whose OK button calls ApiKeys.crashForTest. Each tap bumps a static
 * counter and queues a check 1.5 s later. The first check to run drops the other queued checks,
 * decides and resets the counter, so one burst of taps yields one decision. A weak reference lets
 * the handler run after the activity is gone without keeping it alive.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;

import java.lang.ref.WeakReference;

import unnamed.ApiKeys;

public class AboutUsActivity extends BaseMRActivity implements View.OnClickListener {

	/**
	 * Static, so the count is shared by all instances and survives recreation; the handler resets
	 * it after every check.
	 */
	private static int clickCount = 0;
	HiddenFeatureHandler handler = new HiddenFeatureHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_us_activity);
		setTitle(R.string.actionbar_title_about_us);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		TextView linkTextView = (TextView) findViewById(R.id.linkText);
		linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

		View contentLayout = findViewById(R.id.content_layout);
		if (contentLayout != null) {
			contentLayout.setOnClickListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without calling super, so BaseMRActivity's base menu is never inflated on
		// this screen.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				consumed = true;
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	private void showHiddenFeatureDialog() {
		// creating the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// setting text messages of the dialog
		builder.setMessage("Congratulations! You have uncovered the hidden feature of Manga Rock. Tap OK to see.")
				.setTitle("Hidden feature");

		// setting event listener for confirmation button
		builder.setPositiveButton(R.string.common_Ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				ApiKeys.crashForTest();
			}
		});

		// setting event listener for cancellation button
		builder.setNegativeButton(R.string.common_Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		// construct the dialog and show
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		++clickCount;

		// Example: seven taps at 0, 200 … 1200 ms; the check queued at 0 ms runs at 1500 ms, sees
		// 7 and shows the dialog. Taps spread past 1500 ms are split across checks and may never
		// reach 7.
		handler.sendEmptyMessageDelayed(HiddenFeatureHandler.MESSAGE_CHECK_HIDDEN_FEATURES, 1500);
	}

	static class HiddenFeatureHandler extends Handler {
		public static final int MESSAGE_CHECK_HIDDEN_FEATURES = 1;
		private WeakReference<AboutUsActivity> activityRef;

		public HiddenFeatureHandler(AboutUsActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case MESSAGE_CHECK_HIDDEN_FEATURES:
					// Drops the checks queued by later taps of the same burst so they do not
					// re-test a counter that is about to be reset.
					removeMessages(MESSAGE_CHECK_HIDDEN_FEATURES);

					// The activity was collected, so there is nothing to show the dialog on; only
					// the counter is reset.
					if (activityRef.get() == null) {
						AboutUsActivity.clickCount = 0;
						break;
					}

					if (AboutUsActivity.clickCount >= 7) {
						activityRef.get().showHiddenFeatureDialog();
					}

					AboutUsActivity.clickCount = 0;
					// falls through
				default:
					super.handleMessage(message);
					break;
			}
		}
	}
}

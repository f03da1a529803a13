/*
 * Login screen for the cloud account. An email button opens EmailLoginActivity, and in mode 1 a
 * skip link goes straight to the main activity. As the register callback, onSuccess replaces this
 * fragment with MRCloudMainFragment built with the same mode, onFailure shows a toast, and
 * onConflict offers to unlink the account. onResume calls onSuccess directly whenever a Parse user
 * is already signed in, so returning from the email screen after a login moves on.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.shaolin.screens.EmailLoginActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;
import com.parse.ParseUser;

import java.io.Serializable;

import unnamed.LoggerFactory;
import unnamed.Logger;
import unnamed.RegisterCallback;
import unnamed.ServiceAccessors;
import unnamed.UnlinkDeviceTask;

/**
 * This fragment for view MangaRock Cloud Login screen
 */
public class MRCloudLoginFragment extends BaseMRFragment implements
		RegisterCallback {

	static final Logger logger = LoggerFactory.getLogger();
	/**
	 * Read from the arguments newInstance sets, so a fragment re-created by the system keeps it;
	 * mode 1 shows the skip link, every other mode hides it, and the value is handed on to
	 * MRCloudMainFragment.
	 */
	int loginMode;

	TextView skipView;

	/**
	 * The main activity is started before this one finishes, so Back does not return to the login
	 * screen.
	 */
	View.OnClickListener skipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((BaseMRFragmentActivity) getActivity())
					.startActivityWithExtras(MangaRockMainActivity.class);
			getActivity().finish();
		}
	};

	View.OnClickListener emailClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivityWithExtras(EmailLoginActivity.class, new Serializable[0]);
		}
	};

	/**
	 * Mode 0, which hides both skip views.
	 */
	public static MRCloudLoginFragment newInstance() {
		return MRCloudLoginFragment.newInstance(0);
	}

	public static MRCloudLoginFragment newInstance(int mode) {
		MRCloudLoginFragment frag = new MRCloudLoginFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment must come from newInstance, since the mode is read from arguments that only
		// newInstance sets.
		loginMode = getArguments().getInt("mode");
		View root = inflater.inflate(R.layout.mr_cloud_login_fragment,
				container, false);
		// Required for onCreateOptionsMenu to run; that method clears the menu so this screen
		// shows no items and sets the title.
		setHasOptionsMenu(true);

		root.findViewById(R.id.btn_email).setOnClickListener(
				emailClickListener);

		skipView = (TextView) root.findViewById(R.id.skip);
		if (loginMode == 1) {
			skipView.setOnClickListener(skipClickListener);
		} else {
			skipView.setVisibility(View.GONE);
			root.findViewById(R.id.skip2).setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().setTitle(R.string.actionbar_title_manga_rock_cloud);

		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ParseUser.getCurrentUser() != null) {
			onSuccess();
		}
	}

	@Override
	public void onSuccess() {
		// The toast is shown before the activity check; the fragment swap happens only while the
		// activity is alive and not finishing.
		showToastResource(R.string.login_email_toast_success, Toast.LENGTH_SHORT);
		Activity activity = this.getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// Passing loginMode on keeps the skip choice in the next screen.
		MRCloudMainFragment frag = MRCloudMainFragment.newInstance(loginMode);
		((BaseMRFragmentActivity) getActivity()).replaceFragment(frag,
				R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onFailure() {
		Activity activity = this.getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		showToastResource(R.string.login_email_toast_fail, Toast.LENGTH_SHORT);
	}

	@Override
	public void onConflict(final String accountId) {
		// ask whether to unlink the current account before logging in
		if (ParseUser.getCurrentUser() == null) {
			return;
		}
		IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
		builder.setMessage(R.string.cloud_unlink_alert)
				.setTitle(R.string.common_Log_in);
		builder.setPositiveButton(R.string.cloud_unlink, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unlinkAccount(accountId);
			}
		});
		builder.setNegativeButton(R.string.common_Cancel, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ServiceAccessors.getAccountManager().logOut();
			}
		});
		builder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC).show(getActivity());
	}

	private void unlinkAccount(String accountId) {
		// This wait dialog stays up until hideProgress dismisses it.
		showProgressDialog(0, R.string.common_Please_Wait);
		new UnlinkDeviceTask(this).start(new Object[] { accountId });
	}

	@Override
	public void hideProgress() {
		dismissProgressDialog();
	}
}

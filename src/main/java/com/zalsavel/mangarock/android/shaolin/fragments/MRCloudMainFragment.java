/*
 * Shows the signed-in cloud account and runs backup, restore and device unlinking for it. Each
 * action starts a task that extends ActivityAsyncTask, with a progress dialog showing while it
 * runs. Every task reaches the screen again only through getFragment(), and does nothing when the
 * fragment is gone or its activity is missing or finishing. A backup compares the local timestamp
 * in preferences with the user's lastBackup field, which is scaled from seconds to milliseconds.
 * When the server copy is newer, a confirmation dialog runs before the backup goes ahead. Whenever
 * no Parse user is current, in onResume or after logout or unlink, the screen is replaced by the
 * login fragment.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

import unnamed.ActivityAsyncTask;
import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.LoggerFactory;
import unnamed.PrefsHelper;
import unnamed.ServiceAccessors;
import unnamed.SyncConflictException;

public class MRCloudMainFragment extends BaseMRFragment
{
  static final Logger logger = LoggerFactory.getLogger();
  /**
   * Both dialogs are built once in setupDialogs from onCreateView and reused on every show;
   * restoreDialog is the confirmation raised when the server already holds a newer backup than
   * this device.
   */
  IOSAlertDialog logoutDialog;
  IOSAlertDialog restoreDialog;
  TextView usernameText;
  TextView parseIdText;
  TextView backupTimeText;
  ImageView avatarView;
  TextView linkDeviceText;
  Button startButton;
  /**
   * Read from the arguments in onCreateView: 1 shows the start button, any other value hides it,
   * and the value is passed on to the login fragment.
   */
  int mode;
  View.OnClickListener startClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      ((BaseMRFragmentActivity)MRCloudMainFragment.this.getActivity()).startActivityWithExtras(MangaRockMainActivity.class);
      // Finishing the host after starting the main activity keeps Back from returning to this
      // cloud screen.
      MRCloudMainFragment.this.getActivity().finish();
    }
  };
  /**
   * Set in startBackup and cleared in BackupTask.onFinished, so further taps while a backup is in
   * flight start no second task.
   */
  private AtomicBoolean backupRunning = new AtomicBoolean(false);
  private AtomicBoolean busy = new AtomicBoolean(false);
  View.OnClickListener backupClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // The local timestamp is used as stored, in milliseconds; the server value below is
      // multiplied by 1000 so both sides compare in the same unit.
      long lastLocalBackup = PrefsHelper.getLong("last-backup-user-data-timestamp", 0L);
      // Ignore a backup started within 30 seconds of the previous one
      if (System.currentTimeMillis() - lastLocalBackup < 30000L)
      {
        MRCloudMainFragment.logger.log("MRCloudMainFragment", "Two consecutive backups are too close. Ignore this backup.");
        // Example: a stored value 12,000 ms before now gives a difference under 30,000, so the
        // toast is filled with 30 and nothing is sent; a stored 0 always passes this check.
        MRCloudMainFragment.this.showToast(String.format(MRCloudMainFragment.this.getString(R.string.cloud_backup_too_close), new Object[] { Long.valueOf(30L) }), 0);
        return;
      }
      ParseUser user = ParseUser.getCurrentUser();
      // Without a current user there is no server timestamp to compare, so the tap does nothing.
      if (user == null)
        return;
      long lastServerBackup = user.getLong("lastBackup") * 1000L;
      MRCloudMainFragment.logger.log("Last local backup: " + lastLocalBackup);
      MRCloudMainFragment.logger.log("Last server backup: " + lastServerBackup);
      // Example: a server lastBackup of 1,700 becomes 1,700,000 ms; a local value of 1,650,000 is
      // older, so unless isOldVersion is set the confirmation dialog shows instead of a backup.
      if ((AppPreferences.isOldVersion) || (lastLocalBackup >= lastServerBackup))
      {
        MRCloudMainFragment.this.startBackup();
        return;
      }
      // The server holds a newer backup, so ask before overwriting it
      MRCloudMainFragment.this.restoreDialog.show(MRCloudMainFragment.this.getActivity());
    }
  };
  View.OnClickListener restoreClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      if (ParseUser.getCurrentUser() != null)
      {
        // Restore runs with no timestamp check or confirmation; RestoreTask.onFinished dismisses
        // this progress dialog.
        MRCloudMainFragment.this.showProgressDialog(0, R.string.common_Please_Wait);
        new MRCloudMainFragment.RestoreTask(MRCloudMainFragment.this).start();
      }
    }
  };
  View.OnClickListener linkDeviceClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      MRCloudMainFragment.this.showUnlinkDialog();
    }
  };

  public static MRCloudMainFragment newInstance()
  {
    return newInstance(0);
  }

  /**
   * Mode 1 shows a start button that opens the main activity, and the mode is passed on to the
   * login fragment. Mode is kept in the arguments bundle, so a fragment re-created by the system
   * keeps it.
   */
  public static MRCloudMainFragment newInstance(int mode)
  {
    MRCloudMainFragment fragment = new MRCloudMainFragment();
    Bundle args = new Bundle();
    args.putInt("mode", mode);
    fragment.setArguments(args);
    return fragment;
  }

  void openLoginFragment()
  {
    // The login fragment replaces this one with fade animations and receives the same mode, so the
    // start button behaviour carries over after logging in again.
    MRCloudLoginFragment loginFragment = MRCloudLoginFragment.newInstance(this.mode);
    ((BaseMRFragmentActivity)getActivity()).replaceFragment(loginFragment, R.anim.fade_in, R.anim.fade_out);
  }

  private void showUnlinkDialog()
  {
    IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
    builder.setMessage(R.string.cloud_unlink_dialog_message).setTitle(R.string.cloud_unlink_dialog_title);
    builder.setPositiveButton(R.string.cloud_unlink, new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        MRCloudMainFragment.this.startUnlink();
      }
    });
    builder.setNegativeButton(R.string.common_Cancel, null);
    builder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC).show(getActivity());
  }

  private void startBackup()
  {
    // Both the backup button and the confirmation dialog's proceed button reach here, and both go
    // through this flag; every caller runs on the UI thread, so the separate get and set do not
    // race.
    if (!this.backupRunning.get())
    {
      this.backupRunning.set(true);
      showProgressDialog(0, R.string.common_Please_Wait);
      new BackupTask(this).start();
    }
  }

  private void startUnlink()
  {
    // Unlinking has no running-flag guard; UnlinkTask dismisses this dialog on both success and
    // error.
    showProgressDialog(0, R.string.common_Please_Wait);
    new UnlinkTask(this).start();
  }

  private void updateBackupTime()
  {
    ParseUser user = ParseUser.getCurrentUser();
    long lastBackup = 0L;
    if (user != null)
      lastBackup = user.getLong("lastBackup") * 1000L;
    // A zero here covers both no current user and a user with no server backup yet, and either
    // case shows the no-backup hint.
    if (lastBackup == 0L)
    {
      this.backupTimeText.setText(R.string.cloud_restore_hint_no_backup);
      return;
    }
    Date date = new Date(lastBackup);
    // The seconds-to-milliseconds value is formatted in the default locale's date and time style
    // and placed into the hint string.
    this.backupTimeText.setText(String.format(getString(R.string.cloud_restore_hint), new Object[] { SimpleDateFormat.getDateTimeInstance().format(date) }));
  }

  private void updateLinkedDevices(int linkedCount, int maxCount)
  {
    String text = String.format(getString(R.string.cloud_linked_devices), new Object[] { Integer.valueOf(linkedCount), Integer.valueOf(maxCount) });
    SpannableString underlined = new SpannableString(text);
    // The underline spans the whole formatted text, from index 0 to its length, which marks the
    // clickable link-devices label.
    underlined.setSpan(new UnderlineSpan(), 0, text.length(), 0);
    this.linkDeviceText.setText(underlined);
  }

  private void updateUserInfo(String username, String email, String avatarUrl)
  {
    ParseUser user = ParseUser.getCurrentUser();
    if (user != null)
    {
      JSONArray deviceIds = user.getJSONArray("androidDeviceID");
      // The count defaults to 1 for a missing or empty array. Example: an androidDeviceID array
      // with 3 entries gives linkedCount 3 against a fixed maximum of 5.
      int deviceCount = 1;
      if (deviceIds != null)
      {
        int length = deviceIds.length();
        deviceCount = 1;
        if (length > 0)
          deviceCount = deviceIds.length();
      }
      this.usernameText.setText(username);
      logger.log("MRCloudMainFragment", "avatar url: " + avatarUrl);
      // The only caller passes null, so the avatar keeps its layout image unless a URL is
      // supplied; with a URL, ic_cloud_user is the fallback.
      if (avatarUrl != null)
        getActivityHelper().id(this.avatarView).image(avatarUrl, false, true, 0, R.drawable.ic_cloud_user);

      updateLinkedDevices(deviceCount, 5);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Relies on the bundle set by newInstance; without arguments getArguments() returns null and
    // this line throws.
    this.mode = getArguments().getInt("mode");
    View view = inflater.inflate(R.layout.mr_cloud_main_fragment, container, false);
    setHasOptionsMenu(true);
    this.usernameText = ((TextView)view.findViewById(R.id.username));
    this.parseIdText = ((TextView)view.findViewById(R.id.parseId));
    this.backupTimeText = ((TextView)view.findViewById(R.id.backupTime));
    this.avatarView = ((ImageView)view.findViewById(R.id.avatar));
    this.linkDeviceText = ((TextView)view.findViewById(R.id.linkDevice));
    this.startButton = ((Button)view.findViewById(R.id.btnStart));
    if (this.mode == 1)
      this.startButton.setOnClickListener(this.startClickListener);
    else
      this.startButton.setVisibility(8);
    view.findViewById(R.id.btnBackup).setOnClickListener(this.backupClickListener);
    view.findViewById(R.id.btnRestore).setOnClickListener(this.restoreClickListener);
    this.linkDeviceText.setOnClickListener(this.linkDeviceClickListener);
    // The dialogs need the activity for their builder, which is why they are built here and not in
    // a field initializer.
    setupDialogs();
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    ParseUser user = ParseUser.getCurrentUser();
    if (user != null)
    {
      this.parseIdText.setText("(User ID: " + user.getObjectId() + ")");
      // Only the username reaches the view; no avatar URL is passed, so no image load starts from
      // here.
      updateUserInfo(user.getUsername(), user.getEmail(), null);
    }
    // Called even with no current user, so the no-backup hint is shown before onResume moves to
    // the login fragment.
    updateBackupTime();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    getActivity().setTitle(R.string.actionbar_title_manga_rock_cloud);
    // Clearing first drops items left by another fragment, so only the cloud menu is shown.
    menu.clear();
    inflater.inflate(R.menu.cloud_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Logout is the only handled item: its case falls out of the switch to show the dialog and
    // return true, while every other id goes to the superclass.
    switch (item.getItemId())
    {
    default:
      return super.onOptionsItemSelected(item);
    case R.id.action_logout:
    }
    showLogoutDialog();
    return true;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Catches a logout or unlink that happened while the screen was away, as well as a screen
    // opened without a signed-in user.
    if (ParseUser.getCurrentUser() == null)
      openLoginFragment();
  }

  void setupDialogs()
  {
    IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
    builder.setTitle(R.string.common_Log_out).setMessage(getString(R.string.cloud_logout_confirm)).setPositiveButton(R.string.common_Log_out, new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The account manager logs out first, so the login fragment opens with no current user.
        ServiceAccessors.getAccountManager().logOut();
        MRCloudMainFragment.this.openLoginFragment();
      }
    }).setNegativeButton(R.string.common_Cancel, null);
    logoutDialog = builder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC);
    // The same builder is reused for the second dialog
    builder.setTitle(R.string.cloud_backup_button).setMessage(getString(R.string.cloud_confirm_restore_first)).setPositiveButton(R.string.common_proceed_anyway, new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Proceeding still goes through startBackup's running flag.
        MRCloudMainFragment.this.startBackup();
      }
    }).setNegativeButton(R.string.common_Cancel, null);
    restoreDialog = builder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC);
  }

  void showLogoutDialog()
  {
    logoutDialog.show(getActivity());
  }

  /**
   * Runs the account backup in runInBackground; on success it refreshes the backup time and shows
   * a toast, on error it shows a failure toast, and in onFinished it dismisses the progress dialog
   * and clears backupRunning.
   */
  static class BackupTask extends ActivityAsyncTask
  {
    public BackupTask(MRCloudMainFragment fragment)
    {
      super(fragment);
    }

    @Override
    public void onSuccess(Object result)
    {
      // The untyped result is cast and forwarded to the typed handler, which calls the base
      // onSuccess before touching the fragment.
      onBackupDone((Void)result);
    }

    @Override
    public Object runInBackground(Object... params)
      throws Exception
    {
      return runBackup(params);
    }

    public void onBackupDone(Void result)
    {
      super.onSuccess(result);
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      // The same guard opens every callback in these tasks: the fragment may have been destroyed
      // or its activity closed while the work ran.
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      // Reloads the backup time from the current user's lastBackup field, so the label shows
      // whatever value the user object holds after the backup.
      fragment.updateBackupTime();
      fragment.showToastResource(R.string.cloud_backup_success, 0);
    }

    @Override
    public void onError(Throwable error)
    {
      super.onError(error);
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      fragment.showToastResource(R.string.cloud_backup_fail, 0);
    }

    @Override
    public void onFinished()
    {
      super.onFinished();
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      fragment.dismissProgressDialog();
      // The flag is cleared after the progress dialog is dismissed, which lets the next tap start
      // a new backup.
      fragment.backupRunning.set(false);
    }

    public Void runBackup(Object[] params)
      throws Exception
    {
      // The task's result is always null; only success or an exception matters to the callbacks.
      ServiceAccessors.getAccountManager().backup(false);
      return null;
    }
  }

  /**
   * Runs the account restore in runInBackground; onFinished dismisses the progress dialog opened
   * by the restore button, and the toast depends on the outcome.
   */
  static class RestoreTask extends ActivityAsyncTask
  {
    public RestoreTask(MRCloudMainFragment fragment)
    {
      super(fragment);
    }

    @Override
    public void onSuccess(Object result)
    {
      onRestoreDone((Void)result);
    }

    @Override
    public Object runInBackground(Object... params)
      throws Exception
    {
      return runRestore(params);
    }

    public void onRestoreDone(Void result)
    {
      super.onSuccess(result);
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      fragment.showToastResource(R.string.cloud_restore_success, 0);
    }

    @Override
    public void onError(Throwable error)
    {
      super.onError(error);
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      // A SyncConflictException gets its own message about licensed manga; any other error shows
      // the generic restore failure.
      if ((error instanceof SyncConflictException))
      {
        fragment.showToastResource(R.string.cloud_restore_contains_licensed_manga, 0);
        return;
      }
      fragment.showToastResource(R.string.cloud_restore_fail, 0);
    }

    @Override
    public void onFinished()
    {
      super.onFinished();
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      fragment.dismissProgressDialog();
    }

    public Void runRestore(Object[] params)
      throws Exception
    {
      ServiceAccessors.getAccountManager().restore(false);
      return null;
    }
  }

  /**
   * Unlinks devices through the account manager; on success the user is logged out and sent to
   * login, and on error a toast is shown and the screen stays.
   */
  static class UnlinkTask extends ActivityAsyncTask
  {
    public UnlinkTask(MRCloudMainFragment fragment)
    {
      super(fragment);
    }

    @Override
    public void onSuccess(Object result)
    {
      onUnlinkDone((Void)result);
    }

    @Override
    public Object runInBackground(Object... params)
      throws Exception
    {
      return runUnlink(params);
    }

    public void onUnlinkDone(Void result)
    {
      super.onSuccess(result);
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      // This task has no onFinished override, so the progress dialog is dismissed here and again
      // in onError.
      fragment.dismissProgressDialog();
      MRCloudMainFragment.logger.log("MRCloudMainFragment", "Deauthorize and login successfully!");
      // Logs out only if a user is still current, so the login fragment always opens with no
      // session.
      if (ParseUser.getCurrentUser() != null)
        ServiceAccessors.getAccountManager().logOut();
      fragment.openLoginFragment();
    }

    @Override
    public void onError(Throwable error)
    {
      super.onError(error);
      MRCloudMainFragment fragment = (MRCloudMainFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      fragment.dismissProgressDialog();
      fragment.showToastResource(R.string.cloud_unlink_fail, 0);
    }

    public Void runUnlink(Object[] params)
      throws Exception
    {
      // The task's result is always null.
      ServiceAccessors.getAccountManager().unlinkDevicesExcept(null);
      return null;
    }
  }
}

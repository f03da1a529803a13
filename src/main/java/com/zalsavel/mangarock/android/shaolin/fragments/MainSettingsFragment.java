/*
 * Builds the main settings screen: one click handler sends each button to an activity, a dialog or
 * a toast. Storage usage is first shown from the value cached in AppPreferences. StorageSizeTask
 * then sums the internal and external cache sizes, stores the total back into AppPreferences and
 * refreshes the label. Resetting the catalog needs the confirmation dialog, then ResetCatalogTask
 * runs behind a progress dialog that it dismisses when done. The support email gathers app, device
 * and account details into a single formatted body.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.screens.AboutUsActivity;
import com.zalsavel.mangarock.android.shaolin.screens.DisclaimerActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.shaolin.screens.MangaSourceSettingsActivity;
import com.zalsavel.mangarock.android.shaolin.screens.PersonalizeSettingsActivity;
import com.parse.ParseUser;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import unnamed.ActivityAsyncTask;
import unnamed.AppConfig;
import unnamed.AppPreferences;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;
import unnamed.StorageUtils;

public class MainSettingsFragment extends BaseMRFragment
  implements View.OnClickListener
{
  IOSAlertDialog resetDialog;
  TextView versionText;
  /**
   * Mirrors the last value read from AppPreferences; it is only reloaded through
   * updateStorageUsed.
   */
  private long storageUsed = 0L;
  private TextView storageUsedText;

  public static MainSettingsFragment newInstance()
  {
    return new MainSettingsFragment();
  }

  private void setupResetDialog()
  {
    IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
    builder.setMessage(R.string.reset_catalog_alert).setTitle(R.string.settings_button_Reset_Catalog);
    builder.setPositiveButton(R.string.common_Ok, new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // ResetCatalogTask dismisses this dialog on both success and error, as long as the
        // fragment is still attached.
        MainSettingsFragment.this.showProgressDialog("", MainSettingsFragment.this.getString(R.string.resetting_catalog));
        new MainSettingsFragment.ResetCatalogTask(MainSettingsFragment.this).start();
      }
    });
    builder.setNegativeButton(R.string.common_Cancel, null);
    this.resetDialog = builder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC);
  }

  private void updateStorageUsed()
  {
    this.storageUsed = AppPreferences.getStorageUsed();
    // Shows the cached preference value, not a fresh measurement; StorageSizeTask writes the new
    // total before calling this again.
    this.storageUsedText.setText(String.format(getString(R.string.settings_default_Storage_used_text), Long.valueOf(this.storageUsed)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.main_settings_activity, container, false);
    setHasOptionsMenu(true);
    view.findViewById(R.id.btn_purchase).setOnClickListener(this);
    view.findViewById(R.id.btn_reset).setOnClickListener(this);
    view.findViewById(R.id.btn_tips).setOnClickListener(this);
    view.findViewById(R.id.btn_about).setOnClickListener(this);
    view.findViewById(R.id.btn_disclaimer).setOnClickListener(this);
    view.findViewById(R.id.btn_email_support).setOnClickListener(this);
    view.findViewById(R.id.btn_manga_sources).setOnClickListener(this);
    view.findViewById(R.id.btn_personalize).setOnClickListener(this);
    this.storageUsedText = ((TextView)view.findViewById(R.id.storage_used_txt));
    this.versionText = ((TextView)view.findViewById(R.id.version_txt));
    // Order matters: the label views must be found before these updates, and the reset dialog must
    // exist before the reset button can be tapped.
    updateStorageUsed();
    updateVersionText();
    setupResetDialog();
    // Recompute the storage size in the background
    new StorageSizeTask(this).start();
    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    getActivity().setTitle(R.string.actionbar_title_Settings);
    // The menu is cleared and nothing is inflated, so this screen shows no action items of its
    // own.
    menu.clear();
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onClick(View view)
  {
    // Every button registered in onCreateView has a case here; any other id is ignored.
    switch (view.getId())
    {
    case R.id.btn_purchase:
      onPurchaseClick(view);
      return;
    case R.id.btn_tips:
      onTipsClick(view);
      return;
    case R.id.btn_about:
      onAboutClick(view);
      return;
    case R.id.btn_disclaimer:
      onDisclaimerClick(view);
      return;
    case R.id.btn_email_support:
      onEmailSupportClick(view);
      return;
    case R.id.btn_manga_sources:
      onMangaSourcesClick(view);
      return;
    case R.id.btn_personalize:
      onPersonalizeClick(view);
      return;
    case R.id.btn_reset:
      onResetClick(view);
      return;
    default:
      return;
    }
  }

  public void onEmailSupportClick(View view)
  {
    String versionName = getVersionName();
    String sourceName = "Unknown";
    try
    {
      // The source lookup is wrapped so a failure only logs, and the email still goes out with
      // "Unknown".
      sourceName = ServiceFactory.getInstance().getSourceService().getDefaultSource().getSourceName();
    }
    catch (Exception exception)
    {
      logger.error("MainSettingsFragment", exception.getMessage());
    }
    // "none" stands in for the user ID when nobody is signed in.
    String userId = ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : "none";
    String country = ServiceAccessors.getAppCountry();
    String displayLanguage = Locale.getDefault().getDisplayLanguage();
    String brand = Build.BRAND;
    String device = Build.DEVICE;
    String product = Build.PRODUCT;
    String model = Build.MODEL;
    int sdkVersion = Build.VERSION.SDK_INT;
    // Keep only the last two segments of the package name
    String[] packageParts = StringUtils.split(getActivity().getPackageName(), '.');
    // Example: a package name "a.b.c.d" splits into four parts, the subarray from index 2 to 4 is
    // ["c","d"], and the suffix is "c.d"; a one-part name stays whole, since commons-lang treats a
    // negative start as 0.
    String packageSuffix = StringUtils.join(ArrayUtils.subarray(packageParts, packageParts.length - 2, packageParts.length), ".");
    // The eleven arguments fill the resource string's placeholders in this order, so a change to
    // one needs the same change to the other.
    String content = String.format(getString(R.string.email_support_content), versionName, country, displayLanguage, brand, device, product, model, Integer.valueOf(sdkVersion), sourceName, packageSuffix, userId);
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@helpdesk.example", null));
    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_subject));
    intent.putExtra(Intent.EXTRA_TEXT, content);
    // The chooser lets the user pick a mail app for the SENDTO intent, which carries the subject
    // and the prepared body.
    startActivity(Intent.createChooser(intent, getString(R.string.email_support_dialog_chooser)));
  }

  public void onMangaSourcesClick(View view)
  {
    startActivityWithExtras(MangaSourceSettingsActivity.class);
  }

  public void onPersonalizeClick(View view)
  {
    startActivityWithExtras(PersonalizeSettingsActivity.class);
  }

  public void onPurchaseClick(View view)
  {
    if ((getActivity() instanceof MangaRockMainActivity))
    {
      ((MangaRockMainActivity)getActivity()).selectMenuItem(8);
      return;
    }
    logger.error("MainSettingsFragment", "MainSettingsFragment is not attached to MangaRockMainActivity. Cannot launch purchase flow");
    showToastResource(R.string.purchase_unsuccessful_message, Toast.LENGTH_LONG);
  }

  public void onResetClick(View view)
  {
    this.resetDialog.show(getActivity());
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  public void onTipsClick(View view)
  {
    // The tips button only shows a short not-available toast.
    showToast(getString(R.string.toast_feature_not_available), Toast.LENGTH_SHORT);
  }

  public void onAboutClick(View view)
  {
    startActivityWithExtras(AboutUsActivity.class);
  }

  public void onDisclaimerClick(View view)
  {
    startActivityWithExtras(DisclaimerActivity.class);
  }

  String getVersionName()
  {
    return AppConfig.getAppVersion(getActivity());
  }

  void updateVersionText()
  {
    this.versionText.setText(getVersionName());
  }

  static class ResetCatalogTask extends ActivityAsyncTask
  {
    public ResetCatalogTask(MainSettingsFragment fragment)
    {
      super(fragment);
    }

    @Override
    public void onSuccess(Object result)
    {
      onResetDone((Void)result);
    }

    @Override
    public Object runInBackground(Object... params)
      throws Exception
    {
      return resetCatalog(params);
    }

    @Override
    public void onError(Throwable error)
    {
      super.onError(error);
      MainSettingsFragment fragment = (MainSettingsFragment)getFragment();
      // Written as the positive form of the usual guard: only an attached fragment with a live
      // activity has its dialog dismissed.
      if ((fragment != null) && (fragment.getActivity() != null) && (!fragment.getActivity().isFinishing()))
      {
        fragment.dismissProgressDialog();
        // The toast uses the application context from App, not the fragment's activity.
        Toast.makeText(App.getContext(), App.getContext().getString(R.string.reset_catalog_faied), Toast.LENGTH_SHORT).show();
      }
    }

    public void onResetDone(Void result)
    {
      super.onSuccess(result);
      MainSettingsFragment fragment = (MainSettingsFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      // Success only dismisses the progress dialog; no message or refresh follows.
      fragment.dismissProgressDialog();
    }

    public Void resetCatalog(Object[] params)
      throws Exception
    {
      // The reset work is a single call to the cache manager, and its result is always null.
      ServiceAccessors.getCacheManager().detectLocation();
      return null;
    }
  }

  static class StorageSizeTask extends ActivityAsyncTask
  {
    public StorageSizeTask(MainSettingsFragment fragment)
    {
      super(fragment);
    }

    @Override
    public void onSuccess(Object result)
    {
      onSizeComputed((Long)result);
    }

    @Override
    public Object runInBackground(Object... params)
      throws Exception
    {
      return computeStorageSize(params);
    }

    public void onSizeComputed(Long size)
    {
      super.onSuccess(size);
      MainSettingsFragment fragment = (MainSettingsFragment)getFragment();
      if ((fragment == null) || (fragment.getActivity() == null) || (fragment.getActivity().isFinishing()))
        return;
      // The new total is saved before updateStorageUsed runs, because that method reads the
      // preference rather than this argument.
      AppPreferences.setStorageUsed(size.longValue());
      fragment.updateStorageUsed();
    }

    public Long computeStorageSize(Object[] params)
      throws Exception
    {
      FragmentActivity activity;
      // With no fragment or activity the size is reported as 0, and nothing is measured.
      if (getFragment() != null)
        activity = ((MainSettingsFragment)getFragment()).getActivity();
      else
        activity = null;
      // The total is internal plus external cache size, both measured against the activity.
      return activity == null ? Long.valueOf(0L) : Long.valueOf(StorageUtils.getInternalCacheSize(activity) + StorageUtils.getExternalCacheSize(activity));
    }
  }
}

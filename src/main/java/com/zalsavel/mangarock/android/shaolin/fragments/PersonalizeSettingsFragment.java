/*
 * Shows and stores personal settings: four check boxes for viewer and download behavior, a spinner
 * of storage locations for downloads, and info buttons that open one shared explanatory dialog.
 * onCreateView builds the dialog and spinner, and onActivityCreated fills the check boxes and
 * spinner from AppPreferences. The owner must call saveSettings to write the check boxes back. The
 * storage choice is not part of saveSettings: the spinner listener writes it to AppPreferences as
 * soon as an item is selected. After saving, the number of concurrent downloads is adjusted, but
 * only while the device is on Wi-Fi.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog.AlertSize;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog.IOSAlertBuilder;

import java.util.Map;

import unnamed.AppPreferences;
import unnamed.DownloadScheduler;
import unnamed.NetworkChecker;
import unnamed.StorageTracker;

public class PersonalizeSettingsFragment
    extends BaseMRFragment
{

    /**
     * Single dialog reused by every info button; showInfoDialog swaps its title and message before
     * each display.
     */
    private IOSAlertDialog infoDialog;
    private Spinner storageSpinner;
    /**
     * Parallel arrays filled by loadStorageOptions: the label and path at the same index describe
     * one storage location, and spinner positions index both.
     */
    private String[] storageLabels;
    private String[] storagePaths;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.personalize_settings_fragment, null);
        // Built once with an empty message and a Close button that has no listener of its own; the
        // real text is set on each info click.
        IOSAlertBuilder builder = new IOSAlertBuilder(getActivity());
        builder
            .setMessage("")
            .setPositiveButton(R.string.common_Close, null);
        this.infoDialog = builder.createWithSize(AlertSize.DYNAMIC);

        storageSpinner = (Spinner) view.findViewById(R.id.storage_spinner);
        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener is attached before loadStorageOptions fills the arrays, so a
                // selection that arrives earlier is ignored rather than indexing a null array.
                if (storagePaths == null || storageLabels == null)
                    return;

                // The spinner position maps straight to storagePaths because the adapter is built
                // from storageLabels in the same order.
                AppPreferences.setDownloadsStorage(storagePaths[position]);
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });


        view.findViewById(R.id.info_tap_back).setOnClickListener(this.infoClickListener);
        view.findViewById(R.id.info_auto_down).setOnClickListener(this.infoClickListener);
        view.findViewById(R.id.info_wifi_max).setOnClickListener(this.infoClickListener);
        view.findViewById(R.id.info_wifi_only).setOnClickListener(this.infoClickListener);
        view.findViewById(R.id.info_storage).setOnClickListener(this.infoClickListener);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because restoreCheckBoxes reads the views through
        // getView(), which is only set once onCreateView has returned.
        this.restoreCheckBoxes();
    }


    private void showInfoDialog(String title, String message)
    {
        this.infoDialog.setTitle(title);
        this.infoDialog.setMessage(message);
        this.infoDialog.show(getActivity());
    }


    /**
     * Copies the four saved flags into their check boxes, then rebuilds the storage spinner;
     * saveSettings writes the same four preferences back.
     */
    private void restoreCheckBoxes()
    {
        View view = getView();
        ((CheckBox) view.findViewById(R.id.check_tap_back)).setChecked(AppPreferences.isViewerDoubleBackToExit());
        ((CheckBox) view.findViewById(R.id.check_auto_down)).setChecked(AppPreferences.isAutoDownloadNextChapter());
        ((CheckBox) view.findViewById(R.id.check_wifi_only)).setChecked(AppPreferences.isDownloadWithWifiOnly());
        ((CheckBox) view.findViewById(R.id.check_wifi_max)).setChecked(AppPreferences.isDownloadWithWifiMaximum());
        this.loadStorageOptions();
    }


    /**
     * Builds one spinner entry per storage location and preselects the one that holds the saved
     * download path; selection and matchLength track the best match found so far.
     */
    private void loadStorageOptions()
    {
        String downloadPath = AppPreferences.getDownloadsStorage();
        int selection = 0;
        int matchLength = 0;

        // The arrays are sized from the map's key count, and the loop walks the keys in the map's
        // iteration order, which therefore fixes the order of the spinner entries.
        Map<String, String> pathLabelMap = StorageTracker.getStorageLocations();
        this.storageLabels = new String[pathLabelMap.keySet().size()];
        this.storagePaths = new String[pathLabelMap.keySet().size()];
        int index = 0;

        for (String path : pathLabelMap.keySet())
        {
            StatFs stats = new StatFs(path);
            logger.debug("Storage", path + ": " + pathLabelMap.get(path));
            logger.info("Free blocks: " + stats.getFreeBlocks());
            logger.info("Block size:" + stats.getBlockSize());

            // Free bytes divided by 2^20 gives megabytes; for example, 500,000 free blocks of
            // 4,096 bytes yield 500000 / 1048576 * 4096 = 1953.125.
            double availLevel = stats.getFreeBlocks() / Math.pow(2, 20) * stats.getBlockSize();
            logger.info("Size: " + availLevel);

            String availString = String.format("%.1f MB", availLevel);
            // Switches to gigabytes only above 1024 MB: 1953.125 / 1024 is about 1.91 and prints
            // as "1.9 GB", while exactly 1024 MB stays "1024.0 MB".
            if (availLevel / 1024 > 1)
                availString = String.format("%.1f GB", availLevel / 1024);

            this.storagePaths[index] = path;
            this.storageLabels[index] = String.format("%s: %s (%s: %s)", pathLabelMap.get(path), path, getString(R.string.common_free), availString);

            // This is a substring match, so a saved path inside a mount point selects that mount.
            // If several match, the longest, the innermost mount, wins. If none match, index 0 is
            // selected.
            if (downloadPath.contains(path) && path.length() > matchLength) {
                selection = index;
                matchLength = path.length();
            }

            index++;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item,
            this.storageLabels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        storageSpinner.setAdapter(adapter);
        storageSpinner.setSelection(selection);
    }


    /**
     * Writes the four check box states to AppPreferences and then applies the Wi-Fi download
     * limit; it reads through getView(), so it must be called while the fragment's view exists.
     */
    public void saveSettings()
    {
        View view = getView();
        AppPreferences.setViewerDoubleBackToExit(((CheckBox) view.findViewById(R.id.check_tap_back)).isChecked());
        AppPreferences.setAutoDownloadNextChapter(((CheckBox) view.findViewById(R.id.check_auto_down)).isChecked());
        AppPreferences.setDownloadWithWifiOnly(((CheckBox) view.findViewById(R.id.check_wifi_only)).isChecked());
        AppPreferences.setDownloadWithWifiMaximum(((CheckBox) view.findViewById(R.id.check_wifi_max)).isChecked());
        this.applyDownloadLimit();
    }


    /**
     * Changes the scheduler only when the active network is a connected Wi-Fi connection; on
     * mobile data, or with no network at all, the current download count is left as it is.
     */
    private void applyDownloadLimit()
    {
        // Set download limit if applicable
        NetworkInfo activeNetwork = NetworkChecker.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            try
            {
                // Four parallel downloads when the Wi-Fi maximum option is on, two otherwise.
                DownloadScheduler.getInstance().setConcurrentDownloads(
                    AppPreferences.isDownloadWithWifiMaximum() ? 4 : 2);
            }
            catch (Exception e)
            {
                // Any failure from the scheduler is logged and swallowed, so the preferences
                // written before this call stay saved.
                logger.error("PersonalizeSettingsFragment", e.getMessage());
            }
    }

    // <editor-fold desc="UI Event Handlers">

    View.OnClickListener infoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // Each case pairs a title string with its description string; a view id not listed
            // here does nothing.
            switch (v.getId())
            {
                case R.id.info_tap_back:
                    showInfoDialog(getString(R.string.settings_personalize_section_Viewer__Double_back_exit),
                        getString(R.string.settings_personalize_section_Viewer__Double_back_exit__Description));
                    break;

                case R.id.info_auto_down:
                    showInfoDialog(getString(R.string.settings_personalize_section_Viewer__Auto_download_next_chapter),
                        getString(R.string.settings_personalize_section_Viewer__Auto_download_next_chapter__Description));
                    break;

                case R.id.info_wifi_only:
                    showInfoDialog(getString(R.string.settings_personalize_section_System_Wifi_only),
                        getString(R.string.settings_personalize_section_System_Wifi_only_description));
                    break;

                case R.id.info_wifi_max:
                    showInfoDialog(getString(R.string.settings_personalize_section_System_Wifi_maximum),
                        getString(R.string.settings_personalize_section_System_Wifi_maximum_description));
                    break;

                case R.id.info_storage:
                    showInfoDialog(getString(R.string.settings_section_Storage),
                        getString(R.string.settings_section_Storage_description));
                    break;
            }
        }
    };

    // </editor-fold>
}

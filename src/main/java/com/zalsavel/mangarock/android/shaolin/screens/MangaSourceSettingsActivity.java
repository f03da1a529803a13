/*
 * Lets the user choose manga sources either during first-run setup or from settings, picked by the
 * "mode" intent extra. Leaving by Back, by the Up button or by the start button is blocked with an
 * alert until the embedded fragment reports a default source. In first-run mode the start button
 * clears the first-time flag and moves on to the cloud login screen. In settings mode that button
 * is hidden and Up navigation is shown instead.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaSourceSettingsFragment;

import unnamed.AppPreferences;

public class MangaSourceSettingsActivity extends BaseMRFragmentActivity implements View.OnClickListener {

    public static int MODE_FIRST_RUN = 0;
    public static int MODE_SETTINGS = 1;

    private MangaSourceSettingsFragment sourceListFragment;

    private Button startButton;

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manga_source_settings_activity);
        setTitle(R.string.actionbar_title_Manga_Sources);
        // A missing extra defaults to settings mode, so only callers that pass MODE_FIRST_RUN see
        // the start button.
        mode = getIntent().getIntExtra("mode", MODE_SETTINGS);
        sourceListFragment = (MangaSourceSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.frag_source_list);

        startButton = (Button) findViewById(R.id.btn_start);
        startButton.setOnClickListener(this);

        if (mode == MODE_SETTINGS) {
            ActionBar actionBar = getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            startButton.setVisibility(View.GONE);
        }

        // Built here because the back, home and start handlers all show it, and they can only run
        // after onCreate.
        setupNoSourceDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back: it finishes only when a default source exists.
                if (sourceListFragment.hasDefaultSource()) {
                    finish();
                } else {
                    noSourceDialog.show(this);
                }

                break;
            case R.id.action_refresh:
                // Refresh asks the fragment to reload with the force flag set to true.
                sourceListFragment.loadSources(true);
                break;
            default:
                break;
        }
        // The base handler is still called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    private IOSAlertDialog noSourceDialog;

    @Override
    public void onBackPressed() {
        if (sourceListFragment.hasDefaultSource())
            super.onBackPressed();
        else
            noSourceDialog.show(this);
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            if (sourceListFragment.hasDefaultSource()) {
                if (mode == MODE_FIRST_RUN) {
                    // Only the first-run flow clears the flag, after which the splash screen goes
                    // to the main screen instead of the intro.
                    AppPreferences.setFirstTime(false);
                }
                this.startActivityWithExtras(MRCloudLoginActivity.class);
                this.finish();
            } else {
                noSourceDialog.show(this);
            }
        }
    }

    private void setupNoSourceDialog() {
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(this);
        builder.setMessage(R.string.settings_manga_sources_no_default_source).setNeutralButton(R.string.common_Ok, null);
        noSourceDialog = builder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC);
    }

    public int getMode() {
        return mode;
    }
}

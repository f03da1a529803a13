/*
 * Shows the personalize settings as one fragment with an up arrow that closes the screen. onPause
 * finds the fragment again by android.R.id.content and tells it to save, so choices are written
 * each time the screen is left, including when onLanguageClick opens the language screen.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.PersonalizeSettingsFragment;

/**
 * Hosts PersonalizeSettingsFragment, whose choices are saved whenever the user leaves the screen.
 * Its language row (onClick in the fragment's layout) opens the app language screen.
 */
public class PersonalizeSettingsActivity extends BaseMRFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.actionbar_title_Personalize);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // After re-creation the fragment manager restores the fragment itself, so adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            replaceFragment(new PersonalizeSettingsFragment());
        }
    }

    @Override
    public void onPause() {
        ((PersonalizeSettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).saveSettings();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity and returns to whatever screen lies below it, not to a
            // fixed parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onLanguageClick(View view) {
        startActivityWithExtras(LanguageSettingsActivity.class);
    }
}

/*
 * Shows a fixed disclaimer layout with its own title and an up arrow; the options menu stays empty
 * and the up arrow closes the screen.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsavel.mangarock.android.shaolin.R;

public class DisclaimerActivity extends BaseMRActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_activity);
        setTitle(R.string.actionbar_title_disclaimer);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing to show in the menu now
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This is called when the Home (Up) button is pressed in the action bar.
            case android.R.id.home: {
                // Up finishes the activity, going back to whichever screen started it; other items
                // get the base class's answer.
                finish();
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }
}

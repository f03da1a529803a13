/*
 * Shows the edit screen for downloaded manga: the layout supplies all content, onCreate sets the
 * title and up arrow, and the up arrow closes the screen.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalsavel.mangarock.android.shaolin.R;

public class EditDownloadedActivity extends BaseMRFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_downloaded_activity);
        setTitle(R.string.actionbar_title_Edit_Downloaded);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This is called when the Home (Up) button is pressed in the action bar.
            case android.R.id.home: {
                // Home is consumed here and ends the activity; other items fall through to the
                // base class and return its result.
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

/*
 * Shows the edit screen for manga still downloading: the layout provides the content, onCreate
 * sets the title and up arrow, and pressing up closes the screen.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalsavel.mangarock.android.shaolin.R;

public class EditDownloadingActivity extends BaseMRFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_downloading_activity);
        setTitle(R.string.actionbar_title_Edit_Downloading);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This is called when the Home (Up) button is pressed in the action bar.
            case android.R.id.home: {
                // Up finishes the activity and reports the item handled; any other item is left to
                // the base class.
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

/*
 * Hosts the layout's EditDownloadProgressFragment for one manga, giving it the id and name from
 * the intent on every create, with the name going in as the fragment's filter text. Nothing is
 * written to the saved state, so after recreation both values are read from the intent again.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.EditDownloadProgressFragment;

public class EditDownloadProgressActivity extends BaseMRFragmentActivity {
    private EditDownloadProgressFragment progressFragment;
    private int mangaId;
    private String mangaName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_download_progress_activity);
        setTitle(R.string.actionbar_title_edit_download_progress);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // Declared in edit_download_progress_activity, so the lookup needs setContentView to have
        // run.
        progressFragment = (EditDownloadProgressFragment) fm.findFragmentById(R.id.frag_progress);
        Intent intent = getIntent();
        // -1 when the intent has no id; passed to the fragment as is.
        mangaId = intent.getIntExtra("manga_id", -1);
        mangaName = intent.getStringExtra("manga_name");
        progressFragment.setMangaId(mangaId);
        // The manga name is used as filter text, not as the screen title.
        progressFragment.setFilterText(mangaName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This is called when the Home (Up) button is pressed in the action bar.
            case android.R.id.home: {
                // Up finishes the activity; other items get the base class's answer.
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

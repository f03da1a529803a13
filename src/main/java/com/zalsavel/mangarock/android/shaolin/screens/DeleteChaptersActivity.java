/*
 * Hosts the chapter-deletion list for one manga in a fragment declared by the layout. On first
 * create the manga id, name and source id come from the launching intent; after recreation they
 * come from the state onSaveInstanceState wrote under the same three keys. Each onCreate pushes
 * them into the fragment, and the action-bar home icon closes the screen.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.DeleteChaptersFragment;

public class DeleteChaptersActivity extends BaseMRFragmentActivity {
    private DeleteChaptersFragment chapterFragment;
    private int mangaId;
    private String mangaName;
    private int sourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_chapters_activity);
        setTitle(R.string.actionbar_title_edit_downloaded_chapters);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // getIntExtra gives -1 when an id is absent from the intent, and that -1 is passed to
            // the fragment unchanged.
            mangaId = intent.getIntExtra("manga_id", -1);
            mangaName = intent.getStringExtra("manga_name");
            sourceId = intent.getIntExtra("source_id", -1);
        } else {
            // Reads back the three values onSaveInstanceState stored, so recreation does not
            // depend on the intent.
            mangaId = savedInstanceState.getInt("manga_id");
            mangaName = savedInstanceState.getString("manga_name");
            sourceId = savedInstanceState.getInt("source_id");
        }

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is inflated with delete_chapters_activity above, so setContentView must
        // come first or the lookup finds nothing.
        chapterFragment = (DeleteChaptersFragment) fm.findFragmentById(R.id.frag_chapter_list);
        chapterFragment.setMangaId(mangaId);
        chapterFragment.setSourceId(sourceId);
        // The fragment's title is the manga name, which may be null if the intent carried none.
        chapterFragment.setTitle(mangaName);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("manga_id", mangaId);
        outState.putString("manga_name", mangaName);
        outState.putInt("source_id", sourceId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This is called when the Home (Up) button is pressed in the action bar.
            case android.R.id.home: {
                // Up closes this screen and returns to whatever opened it, rather than navigating
                // to a parent.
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

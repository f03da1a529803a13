/*
 * Shows download progress for one manga through a DownloadProgressFragment added under a tag,
 * where mode 1 is an edit copy of the same screen. Intent extras supply the id, name and mode;
 * with no name, LoadMangaTask loads the manga and sets the title from its name once it arrives.
 * The edit item starts this activity again in mode 1 for a result, and a result code of 2 finishes
 * this screen too. An id of -1 shows a toast and finishes.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.DownloadProgressFragment;

import java.io.Serializable;

import unnamed.ActivityAsyncTask;
import unnamed.ServiceFactory;

public class DownloadProgressActivity extends BaseMRFragmentActivity {
    /**
     * Loads one manga through the manga service in runInBackground and sets the activity's title
     * from it in onSuccess; both result callbacks do nothing once the activity is gone or
     * finishing.
     */
    static class LoadMangaTask extends ActivityAsyncTask {
        public LoadMangaTask(DownloadProgressActivity activity) {
            super(activity);
        }

        @Override
        public Object runInBackground(Object... params) throws Exception {
            // The argument array carries the manga id at index 0, as loadMangaTitle builds it.
            return this.loadManga((Integer[]) params);
        }

        public Manga loadManga(Integer... args) throws Exception {
            int mangaId = args[0];
            return ServiceFactory.getInstance().getMangaService().getManga(mangaId, 0);
        }

        public void onMangaLoaded(Manga manga) {
            super.onSuccess(manga);
            // The load can finish after the screen has closed, so a null manga or a missing or
            // finishing activity leaves the title alone.
            DownloadProgressActivity activity = (DownloadProgressActivity) this.getFragment();
            if (manga != null && activity != null && !activity.isFinishing()) {
                activity.setTitle(manga.getName());
            }
        }

        @Override
        public void onSuccess(Object o) {
            this.onMangaLoaded((Manga) o);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            DownloadProgressActivity activity = (DownloadProgressActivity) this.getFragment();
            if (activity == null) return;
            // Errors are only logged, and only while the activity is still alive.
            if (activity.isFinishing()) return;
            DownloadProgressActivity.logger.error(e.getMessage());
        }
    }

    DownloadProgressFragment progressFragment;
    int mangaId;
    String mangaName;
    /**
     * 1 hides the edit item and marks the edit copy of this screen; the default is 0.
     */
    int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadIntentExtras();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            // Added only on first create; after recreation the fragment manager has already
            // restored it under the tag, so adding again would give two.
            progressFragment = DownloadProgressFragment.newInstance(mangaId, mangaName, mode);
            addFragmentWithTag(progressFragment, "download_progress_fragment");
        } else {
            // Fragment has been restored already, just get a reference to it
            progressFragment = (DownloadProgressFragment) findFragmentByTag("download_progress_fragment");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_search_menu, menu);
        // Search is always hidden; in mode 1 the edit item is hidden too, so the edit copy cannot
        // open yet another copy.
        menu.findItem(R.id.action_search).setVisible(false);
        if (mode == 1) {
            menu.findItem(R.id.action_edit).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This is called when the Home (Up) button is pressed in the action bar.
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.action_edit: {
                // Opens this same activity in mode 1 for a result, passing the current id and
                // name.
                startActivityForResultWithExtras(0, DownloadProgressActivity.class,
                        new Serializable[]{"manga_id", mangaId, "manga_name", mangaName, "mode", 1});
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked: 2 closes this screen as well, any other code leaves it
        // open.
        switch (resultCode) {
            case 2: {
                this.finish();
                break;
            }
            default:
                break;
        }
    }

    void loadIntentExtras() {
        Intent intent = getIntent();
        mangaId = intent.getIntExtra("manga_id", -1);
        mangaName = intent.getStringExtra("manga_name");
        mode = intent.getIntExtra("mode", 0);

        // Do we need to load the manga
        if (mangaName == null) {
            // With no name in the intent the title is loaded asynchronously instead.
            loadMangaTitle();
        } else {
            setTitle(mangaName);
        }

        // not available manga, just close the screen
        if (mangaId == -1) {
            this.showToast(R.string.toast_not_available_manga, Toast.LENGTH_SHORT);
            finish();
        }
    }

    void loadMangaTitle() {
        // Boxes mangaId into the Integer array that loadManga reads from index 0.
        new LoadMangaTask(this).start(new Integer[]{mangaId});
    }
}

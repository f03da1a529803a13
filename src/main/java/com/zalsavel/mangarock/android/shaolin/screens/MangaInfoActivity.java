/*
 * Reads the ids and mode from the intent, builds the two tabs, and starts LoadMangaTask. That task
 * fetches in the background and hands the result to showManga. Until then the summary shows its
 * loading state and the menu hides the actions, all of which use the loaded manga. Both nested
 * tasks reach the activity through getFragment and touch it only while it exists and is not
 * finishing. FavoriteTask updates the favourite on the shared Manga, so the menu title flips the
 * next time the menu is prepared.
 */
package com.zalsavel.mangarock.android.shaolin.screens;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaChapterFragment;
import com.zalsavel.mangarock.android.shaolin.fragments.MangaSummaryFragment;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import java.util.Date;

import unnamed.ActivityAsyncTask;
import unnamed.MangaNotAvailableException;
import unnamed.MangaService;
import unnamed.ReaderInfo;
import unnamed.ServiceFactory;

/**
 * The manga info screen that the lists open: a summary tab and a chapters tab (extra current_tab
 * picks one), the manga loaded through MangaService.getMangaInfo, favourite add/remove, the reader
 * on a chapter, and the screens that download or delete its chapters. Extra downloaded_mode is the
 * chapter list's mode (1 new chapters from the latest updates, 2 downloaded chapters only).
 */
public class MangaInfoActivity extends BaseMRTabPagerActivity {

    /**
     * mangaId and sourceId are -1 when the intent lacks the extra.
     */
    private int mangaId;
    private int sourceId;
    private int downloadedMode;
    /**
     * Null until showManga runs; onPrepareOptionsMenu hides the actions while it is null.
     */
    private Manga manga;
    private MangaSummaryFragment summaryFragment;
    private MangaChapterFragment chapterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate so downloadedMode is already set when
        // setupTabs hands it to the chapter fragment. summaryFragment is used right after
        // super.onCreate, so the tabs must exist by then.
        Intent intent = getIntent();
        mangaId = intent.getIntExtra("manga_id", -1);
        sourceId = intent.getIntExtra("source_id", -1);
        downloadedMode = intent.getIntExtra("downloaded_mode", 0);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation, so a restored activity keeps the tab the user was on.
        if (savedInstanceState == null && intent.getStringExtra("current_tab") != null) {
            selectTab(intent.getStringExtra("current_tab"));
        }
        summaryFragment.showLoading();
        new LoadMangaTask(this).start();
    }

    @Override
    public void setupTabs(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        addTab(actionBar.newTab().setText(R.string.manga_info_tab_summary), MangaSummaryFragment.class, null, "summary", savedInstanceState);
        addTab(actionBar.newTab().setText(R.string.manga_info_tab_chapters), MangaChapterFragment.class, null, "chapters", savedInstanceState);
        // Positions follow the addTab order: 0 is summary, 1 is chapters.
        summaryFragment = (MangaSummaryFragment) getTabFragment(0);
        chapterFragment = (MangaChapterFragment) getTabFragment(1);
        chapterFragment.setMode(downloadedMode);
    }

    private void showManga(MangaInfoWrapper mangaInfo) {
        // Called from LoadMangaTask.onSuccess once the activity is known to be alive.
        // invalidateOptionsMenu reruns onPrepareOptionsMenu, which shows the actions now that
        // manga is set.
        manga = mangaInfo.manga;
        setTitle(manga.getName());
        summaryFragment.setManga(manga);
        summaryFragment.hideLoading();
        chapterFragment.updateMangaInfo(mangaInfo);
        invalidateOptionsMenu();
    }

    /**
     * Opens the reader on the chapter tapped in the chapter list, at its first page.
     */
    public void onChapterSelected(int chapterId) {
        // manga must already be loaded here, because its name is passed to the reader.
        startActivityWithExtras(PhotoViewer.class, "reader_info", new ReaderInfo(manga.getName(), chapterId, mangaId, sourceId, 0, true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manga_info_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The actions wait for the manga; the favourite item names what a tap will do.
        for (int id : new int[]{R.id.action_favorite, R.id.action_download_chapters, R.id.action_delete_chapters}) {
            menu.findItem(id).setVisible(manga != null);
        }
        if (manga != null) {
            menu.findItem(R.id.action_favorite).setTitle(manga.getFavorite() != null ? R.string.manga_info_remove_favorite : R.string.manga_info_add_favorite);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_favorite:
                // The item stays hidden until the manga loads, so manga is set here. A null
                // favourite means this tap adds one.
                new FavoriteTask(this).start(manga.getFavorite() == null);
                return true;
            case R.id.action_download_chapters:
                startChaptersScreen(DownloadChaptersActivity.class);
                return true;
            case R.id.action_delete_chapters:
                startChaptersScreen(DeleteChaptersActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startChaptersScreen(Class<? extends Activity> activityClass) {
        // The extras are passed to startActivityWithExtras as name, value pairs.
        startActivityWithExtras(activityClass, "manga_id", mangaId, "manga_name", manga.getName(), "source_id", sourceId);
    }

    /**
     * Loads the manga with its chapters. When the server has nothing newer than the stored manga,
     * the stored one is shown; its chapters are fetched once if none are stored yet.
     */
    static class LoadMangaTask extends ActivityAsyncTask<MangaInfoWrapper> {
        LoadMangaTask(MangaInfoActivity activity) {
            super(activity);
        }

        @Override
        protected MangaInfoWrapper runInBackground(Object... params) throws Exception {
            MangaInfoActivity activity = (MangaInfoActivity) getFragment();
            MangaService service = ServiceFactory.getInstance().getMangaService();
            MangaInfoWrapper mangaInfo = service.getMangaInfo(activity.sourceId, activity.mangaId);
            // A null manga means a flagged reply. The stored manga is then updated with new
            // Date(0) as the date argument and read back by id.
            if (mangaInfo.manga == null) {
                service.updateManga(activity.mangaId, activity.sourceId, new Date(0), false);
                mangaInfo.manga = service.getMangaById(activity.mangaId);
            }
            return mangaInfo;
        }

        @Override
        protected void onSuccess(MangaInfoWrapper mangaInfo) {
            MangaInfoActivity activity = (MangaInfoActivity) getFragment();
            // The activity may have closed while the task ran; a missing or finishing activity
            // gets no update.
            if (activity != null && !activity.isFinishing()) {
                activity.showManga(mangaInfo);
            }
        }

        @Override
        protected void onError(Throwable throwable) {
            super.onError(throwable);
            MangaInfoActivity activity = (MangaInfoActivity) getFragment();
            if (activity != null && !activity.isFinishing()) {
                // The loading state is cleared on every error, but only a not-available manga gets
                // a message.
                activity.summaryFragment.hideLoading();
                if (throwable instanceof MangaNotAvailableException) {
                    activity.showToast(R.string.manga_info_not_available, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Adds the manga to the favourites (parameter true) or removes it.
     */
    static class FavoriteTask extends ActivityAsyncTask<Boolean> {
        FavoriteTask(MangaInfoActivity activity) {
            super(activity);
        }

        @Override
        protected Boolean runInBackground(Object... params) throws Exception {
            Manga manga = ((MangaInfoActivity) getFragment()).manga;
            // params[0] is the flag that start was given: true adds, false removes.
            boolean add = (Boolean) params[0];
            if (add) {
                ServiceFactory.getInstance().getMangaService().saveFavorite(manga);
            } else {
                ServiceFactory.getInstance().getMangaService().deleteFavorite(manga);
            }
            // The change is made on the shared Manga object so onPrepareOptionsMenu shows the
            // opposite action next. The Favorite is built from the manga, not read back from
            // storage.
            manga.setFavorite(add ? new Favorite(manga) : null);
            return add;
        }

        @Override
        protected void onSuccess(Boolean added) {
            MangaInfoActivity activity = (MangaInfoActivity) getFragment();
            if (activity != null && !activity.isFinishing()) {
                activity.showToast(added ? R.string.manga_info_favorite_added : R.string.manga_info_favorite_removed, Toast.LENGTH_SHORT);
                activity.invalidateOptionsMenu();
            }
        }
    }
}

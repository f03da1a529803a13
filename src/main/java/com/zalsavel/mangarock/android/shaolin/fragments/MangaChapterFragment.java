/*
 * Shows the chapter list of one manga and records each chapter the user opens. updateMangaInfo
 * supplies the manga and its new-chapter ids, and loadData then runs ChapterLoader through the
 * LoaderManager. The loader may replace those ids according to mode and returns a chapter cursor,
 * which showChapters hands to the adapter and the section view. Tapping a row reads that row from
 * the adapter's cursor, tells MangaInfoActivity which chapter was chosen and saves it in the
 * background with RecordChapterTask. The loader and the fragment share manga, mode and
 * newChapterIds, so a mode set with setMode only takes effect on the next load.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.wrapper.MangaInfoWrapper;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.MRSectionView;
import com.zalsavel.mangarock.android.shaolin.screens.MangaInfoActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.ChapterListAdapter;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;

public class MangaChapterFragment extends BaseMRDataFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    /**
     * Ids the adapter marks as new; set from updateMangaInfo or by the loader, and read when a
     * load finishes.
     */
    private List<Integer> newChapterIds;
    private MRSectionView sectionView;
    private ListView listView;
    private ChapterListAdapter chapterAdapter;
    private Manga manga;
    /**
     * Chooses how ChapterLoader fills newChapterIds and which flag it passes to the chapter query;
     * any value other than 1 or 2 leaves the ids from updateMangaInfo in place.
     */
    private int mode;
    /**
     * False until the first finished load builds the adapter; after that, loads swap cursors into
     * it and loadData restarts the loader instead of initialising it.
     */
    private boolean adapterReady;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        showChapters(loader, cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.common_cursor_fragment, container, false);
        layout.findViewById(R.id.loading).setBackgroundResource(R.color.transparent);
        layout.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.content).setBackgroundResource(R.color.chapter_bg_normal);

        TextView countView = (TextView) layout.findViewById(R.id.count);
        countView.setVisibility(View.GONE);

        listView = (ListView) layout.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        sectionView = (MRSectionView) layout.findViewById(R.id.sectionView);
        sectionView.setTextColor(getResources().getColor(R.color.chapter_section_text));
        sectionView.setListView(listView);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing can be loaded before updateMangaInfo has set the manga; together with the
        // getView check there, the load runs at whichever of the two comes later.
        if (manga != null) {
            loadData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (chapterAdapter != null && chapterAdapter.getCursor() != null && !chapterAdapter.getCursor().isClosed()) {
            Cursor cursor = chapterAdapter.getCursor();
            // The tapped row is read by moving the adapter's own cursor, so its old position is
            // kept and put back afterwards.
            int oldPos = cursor.getPosition();
            cursor.moveToPosition(position);
            MangaChapter chapter = new MangaChapter().fromCursor(cursor);
            ((MangaInfoActivity) getActivity()).onChapterSelected(chapter.getId());
            recordChapter(manga, chapter);
            cursor.moveToPosition(oldPos);
        }
        
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new ChapterLoader(this);
    }

    public void showChapters(Loader<Cursor> loader, Cursor cursor) {
        logger.debug("MangaChapterCursorFragment", "Finish loading chapters for manga " + manga.getName());
        logger.debug("MangaChapterCursorFragment", "Number of new chapters: " + (newChapterIds != null ? newChapterIds.size() : 0));
        // A null cursor, such as one from a loader whose fragment was already collected, leaves
        // the list as it was.
        if (cursor != null) {
            if (!adapterReady) {
                chapterAdapter = new ChapterListAdapter(getActivity(), R.layout.manga_chapter_item, cursor, 0);
                listView.setAdapter(chapterAdapter);
                sectionView.setSectionIndexer(chapterAdapter);
                adapterReady = true;
            } else {
                chapterAdapter.swapCursor(cursor);
            }
            // Runs on both paths: the ids are set on the adapter, its sections are rebuilt for the
            // new cursor, and only then is the section view refreshed to pick them up.
            chapterAdapter.setNewIds(newChapterIds);
            chapterAdapter.buildSections();
            sectionView.refreshSections();
        }
    }

    public void showError(Throwable error) {
        logger.error("MangaChapterCursorFragment", error.getMessage());
    }

    public MangaChapter getLastChapter() {
        MangaChapter chapter = null;
        // Returns null when there is no adapter or its cursor is missing, closed or empty;
        // otherwise it builds the chapter from the cursor's last row.
        if (chapterAdapter != null && chapterAdapter.getCursor() != null && !chapterAdapter.getCursor().isClosed() && chapterAdapter.getCursor().getCount() != 0) {
            Cursor cursor = chapterAdapter.getCursor();
            cursor.moveToLast();
            chapter = new MangaChapter().fromCursor(cursor);
        }
        return chapter;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (chapterAdapter != null) {
            // Drops the cursor the loader is releasing, so the list no longer reads from it.
            chapterAdapter.changeCursor(null);
        }
    }

    public void updateMangaInfo(MangaInfoWrapper mangaInfo) {
        this.manga = mangaInfo.manga;
        setNewChapterIds(mangaInfo.newChapterIds);
        // Without a view the list does not exist yet; onResume starts the load instead.
        if (getView() != null) {
            loadData();
        }
    }

    /**
     * Runs `saveMangaChapter` off the click handler. Parameters are expected in the order manga,
     * chapter.
     */
    static class RecordChapterTask extends ActivityAsyncTask {
        @Override
        public Object runInBackground(Object... parameters) throws Exception {
            return saveChapter(parameters);
        }

        public RecordChapterTask(MangaChapterFragment fragment) {
            super(fragment);
        }

        public Boolean saveChapter(Object... parameters) throws Exception {
            Manga manga = (Manga) parameters[0];
            MangaChapter chapter = (MangaChapter) parameters[1];

            ServiceFactory.getInstance().getMangaService().saveMangaChapter(manga, chapter);

            return true;
        }

        @Override
        public void onError(Throwable exception) {
            super.onError(exception);
            MangaChapterFragment fragment = (MangaChapterFragment) getFragment();
            // Logs only while the task's fragment is still attached to an activity.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.logger.error(exception.getMessage());
            }
        }
    }

    static class ChapterLoader extends ActivityCursorLoader{
        /**
         * Held weakly so a pending load does not keep a removed fragment alive; once the reference
         * is cleared, loadCursor returns null.
         */
        private WeakReference<MangaChapterFragment> fragmentRef;
        public ChapterLoader(MangaChapterFragment fragment) {
            super(fragment.getActivity());
            fragmentRef = new WeakReference<MangaChapterFragment>(fragment);
        }

        @Override
        public Cursor loadCursor() throws Exception {
            Cursor cursor = null;
            MangaChapterFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                List<Integer> newChapterIds = new ArrayList<Integer>();
                // Mode 1 takes the new chapter ids from the cache; mode 2 clears them.
                if (fragment.mode == 1) {
                    fragment.setNewChapterIds(ServiceAccessors.getCacheManager().getChapterIds(fragment.manga.getId()));
                } else if (fragment.mode == 2) {
                    fragment.setNewChapterIds(newChapterIds);
                }
                // The query's second argument is true only in mode 2, the same mode that clears
                // the new ids.
                cursor = ServiceAccessors.getChapterService().getChaptersCursor(fragment.manga.getId(), fragment.mode == 2, false);
            }
            return cursor;
        }

        @Override
        public void onLoadError(Throwable exception) {
            super.onLoadError(exception);
            MangaChapterFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.showError(exception);
            }
        }
    }

    @Override
    public void loadData() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The first load uses initLoader, which reuses a loader that already exists; later
            // loads use restartLoader so that a changed manga or mode gives a fresh query.
            if (!adapterReady) {
                getLoaderManager().initLoader(0, null, this);
            } else {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Synchronized because ChapterLoader also writes the ids from loadCursor.
     */
    private synchronized void setNewChapterIds(List<Integer> newChapterIds) {
        this.newChapterIds = newChapterIds;
    }

    private void recordChapter(Manga manga, MangaChapter chapter) {
        new RecordChapterTask(this).start(manga, chapter);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}

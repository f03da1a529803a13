/*
 * Lists a manga's chapters from a cursor so the user can tick some and delete their downloaded
 * data. On each resume the LoaderManager runs loader 0. That loader, a DeleteChaptersCursorLoader,
 * queries the chapters for mangaId, and bindCursor hands the cursor to a ChapterListAdapter and
 * refreshes the section index and count text. Row clicks and the check-all box change the
 * adapter's checked set, and updateSelectionState keeps the action button and selected count in
 * step with it. The action button starts DeleteChaptersTask with the checked ids, and a successful
 * run closes the activity. setMangaId and setTitle are expected before the first load, since the
 * loader and the count text read those fields.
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
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.MRSectionView;
import com.zalsavel.mangarock.android.shaolin.controls.TristateCheckBox;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.ChapterListAdapter;
import unnamed.LoggerFactory;
import unnamed.ServiceAccessors;
import unnamed.ServiceFactory;

public class DeleteChaptersFragment extends BaseMRDataFragment implements
LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;
    private MRSectionView sectionView;
    private TextView countText;
    private TextView selectedText;
    private TristateCheckBox checkAll;
    private ImageButton actionButton;
    private View bottomBar;

    private ChapterListAdapter adapter;
    /**
     * Set only by the first bindCursor; it decides between creating the adapter and swapping its
     * cursor, and between initLoader and restartLoader.
     */
    private boolean loaded;
    private int sourceId;

    private int mangaId;
    private String title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        sectionView = (MRSectionView) view.findViewById(R.id.sectionView);
        sectionView.setListView(listView);

        countText = (TextView) view.findViewById(R.id.count);
        selectedText = (TextView) view.findViewById(R.id.selectedText);
        checkAll = (TristateCheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnClickListener(this);
        actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(this);
        bottomBar = view.findViewById(R.id.bottomBar);
        bottomBar.setVisibility(View.VISIBLE);
        // Runs before any load, so the adapter is null, the text shows 0 selected and the action
        // button starts disabled.
        updateSelectionState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queries again, so the list reflects chapters changed while the user was
        // away.
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks before the first bind, or after the cursor is closed, are ignored because
        // toggling needs a live cursor.
        if (adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed())
        {
            return;
        }
        
        Cursor cursor = adapter.getCursor();
        // The adapter shares this cursor, so its position is saved here and restored at the end;
        // other reads from it then see the same row as before the click.
        int oldPos = cursor.getPosition();
        cursor.moveToPosition(position);
        
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        // The row's box is toggled directly so it changes at once, while toggleItem records the
        // choice in the adapter, which getCheckedIds and getCheckedTitles read later.
        checkBox.toggle();
        adapter.toggleItem(position);
        updateSelectionState();
        // Any checked row sets the box to 2 and none sets it to 0; a row click never sets 1, so
        // after ticking every row by hand the next click on the box clears them all.
        if (adapter.getCheckedCount() > 0) {
            checkAll.setTristate(2);
        } else {
            checkAll.setTristate(0);
        }
        cursor.moveToPosition(oldPos);
    }

    @Override
    public void onClick(View view) {
        if (view == actionButton) {
            BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
            activity.showProgressDialog(0, R.string.delete_chapters_dialog_title);
            
            // Ids and titles are passed in that order; runInBackground reads only the ids at index
            // 0.
            new DeleteChaptersTask(this).start(adapter.getCheckedIds(), adapter.getCheckedTitles());
        } else if (view == checkAll) {
            // Tristate 0: none checked, 1: all checked, 2: some checked.
            switch (checkAll.getTristate()) {
            case 0:
                adapter.setAllChecked(true);
                checkAll.setTristate(1);
                break;
            case 1:
                adapter.setAllChecked(false);
                checkAll.setTristate(0);
                break;
            // From "some checked" the box clears everything, so going from a partial choice to all
            // rows takes two clicks.
            case 2:
                adapter.setAllChecked(false);
                checkAll.setTristate(0);
                break;
            }
            // setAllChecked changes only the adapter's state, so the rows are redrawn here to
            // update their boxes.
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new DeleteChaptersCursorLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        bindCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading one the loader is releasing.
        adapter.changeCursor(null);
    }

    public void showError(Throwable e) {
        logger.log("DownloadChapterFragment", e.getMessage());
    }

    @Override
    public void loadData() {
        // initLoader reuses loader 0 if it already exists, so resumes before the first bind do not
        // start a second query; once loaded, restartLoader forces a fresh one through
        // onCreateLoader.
        if (!loaded) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }
    
    private void updateSelectionState() {
        
        int total;
        if (adapter == null) {
            total = 0;
        }
        else {
            total = adapter.getCheckedCount();
        }
        
        // With nothing checked the button is disabled, so a delete can only start with at least
        // one chapter chosen.
        if (total == 0) {
            actionButton.setEnabled(false);
        }
        else {
            actionButton.setEnabled(true);
        }
        
        selectedText.setText(String.format(getString(R.string.download_chapters_edit_count_selected, total)));
    }
    
    private void updateCountText() {
        int total;
        if (adapter == null) {
            total = 0;
        }
        else {
            total = adapter.getCount();
        }
        
        countText.setText(String.format(getString(R.string.delete_chapters_edit_count, title, total)));
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * The first cursor builds the adapter in mode 1 and wires it to both the list and the section
     * index; later cursors go into that same adapter, keeping its view wiring. Sections and the
     * count text are rebuilt each time because the rows may have changed.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        if (!loaded) {
            adapter = new ChapterListAdapter(getActivity(), R.layout.manga_chapter_item,
                    cursor, 0);
            adapter.setMode(1);
            listView.setAdapter(adapter);
            sectionView.setSectionIndexer(adapter);
            loaded = true;
        } else {
            adapter.swapCursor(cursor);
        }
        adapter.buildSections();
        sectionView.refreshSections();
        updateCountText();
        hideLoading();
    }

    /**
     * An asynchronous task that performs a delete chapters action.
     */
    static class DeleteChaptersTask extends ActivityAsyncTask<Void> {

        /**
         * The fragment goes to ActivityAsyncTask, and getFragment returns it later, possibly as
         * null.
         */
        public DeleteChaptersTask(DeleteChaptersFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Void value) {
            super.onSuccess(value);
            DeleteChaptersFragment fragment = (DeleteChaptersFragment) getFragment();
            // The activity is closed only if it still exists and is not already finishing, so a
            // result that arrives after the user left does nothing.
            if (null != fragment && null != fragment.getActivity() && !fragment.getActivity().isFinishing())
            {
                fragment.getActivity().finish();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
            LoggerFactory.getLogger().error("Failed to delete chapters!");
            LoggerFactory.getLogger().error(throwable.getMessage());
        }

        @Override
        public void onFinished() {
            // The progress dialog shown in onClick is dismissed here, whether the deletion
            // succeeded or failed.
            super.onFinished();
            DeleteChaptersFragment fragment = (DeleteChaptersFragment) getFragment();
            if (null != fragment && null != fragment.getActivity())
            {
                fragment.dismissProgressDialog();
            }
        }
        
        @Override
        public Void runInBackground(Object... arguments) throws Exception {
            List<Integer> chapterIds = (List<Integer>) arguments[0];
            ServiceAccessors.getDownloadService().deleteDownloadedChapters(chapterIds);
            return null;
        }
    }
    
    /**
     * A loader that asynchronously loads cursor.
     */
    static class DeleteChaptersCursorLoader extends ActivityCursorLoader {
        /**
         * A weak reference so a pending load does not keep a destroyed fragment in memory.
         */
        private WeakReference<DeleteChaptersFragment> fragmentRef;

        public DeleteChaptersCursorLoader(DeleteChaptersFragment fragment) {
            super(fragment.getActivity());
            fragmentRef = new WeakReference<DeleteChaptersFragment>(fragment);
        }

        @Override
        public Cursor loadCursor() throws Exception {
            // mangaId is read from the fragment when the load runs, so it has to be set by then;
            // when the fragment or its activity is gone, null is returned and no chapters are
            // queried.
            DeleteChaptersFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }
            return ServiceFactory.getInstance().getChapterService().getChaptersCursor(fragment.mangaId, true, false);
        }

        @Override
        public void onLoadError(Throwable throwable) {
            super.onLoadError(throwable);
            DeleteChaptersFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.showError(throwable);
        }
    }
}

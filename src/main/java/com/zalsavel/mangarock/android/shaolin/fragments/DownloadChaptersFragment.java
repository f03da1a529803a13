/*
 * Lists a manga's chapters that are not downloaded yet, lets the user tick some and queues them
 * for download. On each resume loader 0 runs DownloadChaptersCursorLoader. bindCursor then either
 * closes the activity when the cursor is empty or shows it through a ChapterListAdapter with a
 * section index and count text. Row clicks and the check-all box change the adapter's checked set,
 * and updateSelectionState keeps the action button and selected count in step. The action button
 * starts DownloadChaptersTask with the source id, manga id, checked ids and titles; on success
 * onDownloadStarted shows how many chapters were added and closes the activity.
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
import android.widget.Toast;

import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.MRSectionView;
import com.zalsavel.mangarock.android.shaolin.controls.TristateCheckBox;
import com.zalsavel.mangarock.android.shaolin.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.ChapterListAdapter;
import unnamed.DownloadScheduler;
import unnamed.ServiceFactory;

public class DownloadChaptersFragment extends BaseMRDataFragment implements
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
     * Becomes true at the first bindCursor that has rows; an empty first cursor closes the
     * activity and leaves it false.
     */
    private boolean loaded;
    private int sourceId;
    private IOSAlertDialog exitDialog;

    private int mangaId;
    private boolean autoStart;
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
        actionButton.setBackgroundResource(R.drawable.ic_menu_add_download);
        actionButton.setOnClickListener(this);
        bottomBar = view.findViewById(R.id.bottomBar);
        bottomBar.setVisibility(View.VISIBLE);

        // Set before any loader is made, so every loader created from onResume receives true.
        autoStart = true;
        // The dialog is built with the current activity, and its OK button closes that activity.
        createExitDialog();
        // Before any load the adapter is null, so this shows 0 selected and disables the action
        // button.
        updateSelectionState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queries again, so chapters downloaded in the meantime drop out of the list.
        reloadData();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clicks do nothing until a live cursor is bound.
        if (adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed())
        {
            return;
        }
        
        Cursor cursor = adapter.getCursor();
        // The cursor is shared with the adapter, so its position is saved here and put back after
        // the toggle.
        int oldPos = cursor.getPosition();
        cursor.moveToPosition(position);
        
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        checkBox.toggle();
        adapter.toggleItem(position);
        updateSelectionState();
        // Any checked row sets the box to 2 and none sets it to 0; a row click never reaches 1, so
        // a later click on the box clears every row even when all were ticked by hand.
        if (adapter.getCheckedCount() > 0) {
            checkAll.setTristate(2);
        } else {
            checkAll.setTristate(0);
        }
        cursor.moveToPosition(oldPos);
    }

    @Override
    public void onClick(View view) {
        // Until the first cursor with rows is bound there is no adapter, so neither the action
        // button nor the check-all box does anything.
        if (adapter == null)
        {
            return;
        }
        
        if (view == actionButton) {
            BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
            // The dialog stays up until DownloadChaptersTask reports success or failure, and both
            // paths dismiss it.
            activity.showProgressDialog(R.string.download_chapters_dialog_title, R.string.download_chapters_dialog_content);
            // The order here must match the indices read in enqueueDownloads: source id, manga id,
            // chapter ids, chapter titles.
            new DownloadChaptersTask(this).start(
                    sourceId,
                    mangaId,
                    adapter.getCheckedIds(),
                    adapter.getCheckedTitles());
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
            // From "some checked" the box clears all rows, so reaching all rows from a partial
            // choice takes two clicks.
            case 2:
                adapter.setAllChecked(false);
                checkAll.setTristate(0);
                break;
            }
            // setAllChecked changes only the adapter's state, so the rows are redrawn here.
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // mangaId is copied into the loader when it is made; restartLoader in reloadData builds a
        // new loader through here, so a changed id takes effect on the next resume.
        return new DownloadChaptersCursorLoader(this, autoStart, mangaId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        bindCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter is still null when a loader resets before any bind, or after an empty first
        // result closed the activity.
        if (adapter != null)
        {
            adapter.changeCursor(null);
        }
    }

    public void showError(Throwable e) {
        logger.log("DownloadChapterFragment", e.getMessage());
        
        // The loading indicator is hidden on failure too, so a failed query does not leave it
        // showing.
        hideLoading();
    }

    public void reloadData() {
        // initLoader reuses loader 0 if it exists; once a cursor is bound, restartLoader forces a
        // new query.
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
        } else {
            total = adapter.getCount();
        }

        // A null title is stored as an empty string, so the count text gets "" rather than null,
        // and later calls see the stored value.
        if (title == null) {
            title = "";
        }
        countText.setText(String.format(getString(R.string.download_chapters_edit_count, title, total)));
    }

    private void createExitDialog() {
        IOSAlertDialog.IOSAlertBuilder iosDialogBuilder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
        iosDialogBuilder.setMessage(R.string.download_chapters_exit_dialog_content);
        iosDialogBuilder.setPositiveButton(R.string.common_Ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        exitDialog = iosDialogBuilder.createWithSize(IOSAlertDialog.AlertSize.DYNAMIC);
    }

    /**
     * Both the plural form and the number come from the checked count; with 3 chapters checked,
     * getQuantityString picks the form for 3 and inserts 3. The activity is closed after the
     * toast.
     */
    private void onDownloadStarted() {
        
        dismissProgressDialog();
        
        int total = adapter.getCheckedCount();
        String text = getActivity().getResources().getQuantityString(R.plurals.toast_chapters_added_download, total, total);
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        
        getActivity().finish();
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

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        // With nothing left to download, the exit message appears as a long toast and the activity
        // is closed without building the list.
        if (cursor.getCount() == 0)
        {
            Toast.makeText(App.getContext(), getActivity().getString(R.string.download_chapters_exit_dialog_content), Toast.LENGTH_LONG).show();
            if (getActivity() != null) {
                getActivity().finish();
                return;
            }
        }
        // The first cursor with rows builds the adapter in mode 1 and wires it to the list and
        // section index; later cursors go into the same adapter. Sections and the count are
        // rebuilt each time since the rows may differ.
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
     * An asynchronous task that queues the selected chapters for download.
     */
    static class DownloadChaptersTask extends ActivityAsyncTask<Void> {

        @Override
        public Void runInBackground(Object... arguments) throws Exception {
            return enqueueDownloads(arguments);
        }
        
        @SuppressWarnings({"unchecked"})
        public Void enqueueDownloads(Object[] arguments) throws Exception {
            int sourceId = (Integer) arguments[0];
            int mangaId = (Integer) arguments[1];
            List<Integer> chapterIds = (List<Integer>) arguments[2];
            List<String> chapterTitles = (List<String>) arguments[3];
            DownloadScheduler.getInstance().enqueueChapters(sourceId, mangaId, chapterIds, chapterTitles);
            return null;
        }

        public DownloadChaptersTask(DownloadChaptersFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(Void value) {
            super.onSuccess(value);
            DownloadChaptersFragment fragment = (DownloadChaptersFragment) getFragment();
            // When the fragment or its activity is gone, the toast and finish in onDownloadStarted
            // are skipped.
            if (null == fragment || null == fragment.getActivity())
            {
                return;
            }
            fragment.onDownloadStarted();
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
            DownloadChaptersFragment fragment = (DownloadChaptersFragment) getFragment();
            if (null == fragment || null == fragment.getActivity())
            {
                return;
            }
            // Only the progress dialog is closed on failure; the activity stays open with the same
            // checked rows, so the action button can be pressed again.
            fragment.logger.log("Failed to start download task");
            fragment.dismissProgressDialog();
        }
    }
    
    /**
     * A loader that asynchronously loads cursor.
     */
    static class DownloadChaptersCursorLoader extends ActivityCursorLoader {
        /**
         * A weak reference so a pending load does not keep a destroyed fragment alive.
         */
        private WeakReference<DownloadChaptersFragment> fragmentRef;
        private boolean autoStart;
        /**
         * A copy of the fragment's manga id taken when the loader is created; later setMangaId
         * calls do not reach this loader.
         */
        private int mangaId;

        public DownloadChaptersCursorLoader(DownloadChaptersFragment fragment, boolean autoStart, int mangaId) {
            super(fragment.getActivity());
            fragmentRef = new WeakReference<DownloadChaptersFragment>(fragment);
            this.autoStart = autoStart;
            this.mangaId = mangaId;
        }

        @Override
        public Cursor loadCursor() throws Exception {
            DownloadChaptersFragment fragment = fragmentRef.get();
            // When the fragment or its activity is gone, null is returned and no query runs.
            if (fragment == null || fragment.getActivity() == null) {
                return null;
            }
            return ServiceFactory.getInstance().getDownloadService().queryUndownloadedChapters(mangaId);
        }

        @Override
        public void onLoadError(Throwable throwable) {
            super.onLoadError(throwable);
            DownloadChaptersFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            fragment.showError(throwable);
        }
    }
}

/*
 * Shows the download tasks of one manga under a downloading header and a queuing header, and in
 * selection mode lets the user delete chosen tasks. LoadDownloadItemsTask queries and orders the
 * tasks, then showItems hands the list to a SelectableListAdapter that a DownloadListAdapter
 * draws. The fragment stays registered with DownloadReceiver from onCreate to onDestroy. Outside
 * mode 1, a task start or completion reloads the whole list, and a request completion updates one
 * task's progress in place. In mode 1 the selection bar shows, rows and the check-all box change
 * the adapter's selection, and the action button runs DeleteDownloadsTask, which returns result 2
 * to the activity on success.
 */
package com.zalsavel.mangarock.android.shaolin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.shaolin.controls.TristateCheckBox;
import com.zalsavel.mangarock.android.shaolin.controls.listview.MRListView;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityAsyncTask;
import unnamed.DownloadListAdapter;
import unnamed.DownloadScheduler;
import unnamed.DownloadTask;
import unnamed.ListItem;
import unnamed.SelectableListAdapter;
import unnamed.ServiceFactory;

public class DownloadProgressFragment extends BaseMRFragment implements View.OnClickListener,
AdapterView.OnItemClickListener, DownloadReceiver.TaskStartListener,
DownloadReceiver.TaskCompleteListener, DownloadReceiver.RequestCompleteListener {

    MRListView listView;
    SelectableListAdapter adapter;
    /**
     * The row renderer is made once in onCreate and reused across reloads and recreated views;
     * showItems sets its mode.
     */
    DownloadListAdapter rowRenderer;
    /**
     * The last list shown; it stays null until the first load, and the receiver callbacks use that
     * to skip events before then.
     */
    List<ListItem> items;

    TextView selectedText;
    TristateCheckBox checkAll;
    ImageButton actionButton;
    View bottomBar;

    int mangaId;
    String title;
    /**
     * In mode 0 clicks are ignored, mode 1 shows the selection bar and skips live updates, and any
     * other value gets live progress without selection.
     */
    int mode;
    /**
     * Both counts are written by LoadDownloadItemsTask during each load and decide where the
     * section headers go.
     */
    int downloadingCount;
    int queuingCount;

    /**
     * Sets the manga, title and mode before the fragment is attached, so onCreateView and the
     * first load see them.
     */
    public static DownloadProgressFragment newInstance(int mangaId, String title, int mode) {
        DownloadProgressFragment fragment = new DownloadProgressFragment();
        fragment.setMangaId(mangaId);
        fragment.setTitle(title);
        fragment.setMode(mode);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The casts pick the addListener overload for each of the three listener interfaces this
        // fragment implements; registering in onCreate keeps events arriving for the fragment's
        // whole life, not just its view's.
        DownloadReceiver.addListener((DownloadReceiver.TaskStartListener) this);
        DownloadReceiver.addListener((DownloadReceiver.TaskCompleteListener) this);
        DownloadReceiver.addListener((DownloadReceiver.RequestCompleteListener) this);
        rowRenderer = new DownloadListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_list_fragment, container, false);

        listView = (MRListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // A view made again for a fragment that kept its adapter shows that adapter's items.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        selectedText = (TextView) view.findViewById(R.id.selectedText);
        checkAll = (TristateCheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnClickListener(this);
        actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(this);
        bottomBar = view.findViewById(R.id.bottomBar);

        // The selection bar is only shown in mode 1.
        if (mode == 1) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        // Before the first load the adapter is null, so this shows 0 selected and disables the
        // action button.
        updateSelectionState();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, in every mode.
        loadItems();
    }

    @Override
    public void onDestroy() {
        // Removes the same three registrations made in onCreate, so the receiver no longer calls a
        // destroyed fragment.
        DownloadReceiver.removeListener((DownloadReceiver.TaskStartListener) this);
        DownloadReceiver.removeListener((DownloadReceiver.TaskCompleteListener) this);
        DownloadReceiver.removeListener((DownloadReceiver.RequestCompleteListener) this);
        super.onDestroy();
    }

    @Override
    public void onTaskStart(int priority, int status, long taskId) {
        if (items != null) {
            // Mode 1 ignores receiver events, so the list is not reloaded while the user is
            // choosing downloads to delete.
            if (mode != 1) {
                // A start or completion can move a task between sections or remove it, so the
                // whole list is queried again rather than patched.
                loadItems();
            }
        }
    }

    @Override
    public void onTaskComplete(int priority, int status, long taskId, int progress) {
        if (items != null) {
            if (mode != 1) {
                loadItems();
            }
        }
    }

    @Override
    public void onRequestComplete(int priority, long taskId, long requestId, String url, int status, int progress) {
        if (items != null) {
            if (mode != 1) {
                // Only the matching task's success count is changed in place before the rows are
                // redrawn; items with a null value are skipped, and the loop stops at the first
                // task with that id.
                for (ListItem item : items) {
                    DownloadTask task = (DownloadTask) item.getValue();
                    if (task != null && task.id == taskId) {
                        task.numRequestsSuccess = progress;
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Mode 0 has no selection, so row clicks do nothing there.
        if (adapter == null || mode == 0) {
            return;
        }
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        checkBox.toggle();
        adapter.toggleItem(position);
        updateSelectionState();
        // Any selected row sets the box to 2 and none sets it to 0; a row click never sets 1.
        if (adapter.getSelectedCount() > 0) {
            checkAll.setTristate(2);
        } else {
            checkAll.setTristate(0);
        }
    }

    @Override
    public void onClick(View view) {
        if (null == adapter || mode == 0) {
            return;
        }
        if (view == actionButton) {
            // The selected items are passed as they are; DeleteDownloadsTask takes the task id
            // from each item's value.
            deleteDownloads(adapter.getSelectedItems());
        } else if (view == checkAll) {
            // Tristate 0: none checked, 1: all checked, 2: some checked.
            switch (checkAll.getTristate()) {
                case 0:
                    adapter.setAllSelected(true);
                    checkAll.setTristate(1);
                    break;
                case 1:
                    adapter.setAllSelected(false);
                    checkAll.setTristate(0);
                    break;
                case 2:
                    adapter.setAllSelected(false);
                    checkAll.setTristate(0);
                    break;
            }
            updateSelectionState();
        }
    }

    void loadItems() {
        // runInBackground casts its arguments to Integer[], so the id is passed wrapped in an
        // Integer array.
        new LoadDownloadItemsTask(this).start(new Integer[]{mangaId});
    }

    void deleteDownloads(List<ListItem> checkedItems) {
        // The dialog shown here is dismissed by DeleteDownloadsTask on both success and failure.
        showProgressDialog(0, R.string.download_progress_edit_dialog_title);
        new DeleteDownloadsTask(this).start(checkedItems);
    }

    void showItems(List<ListItem> items) {
        this.items = items;
        // The first load creates the adapter with the shared renderer and attaches it; later loads
        // only replace its items and redraw.
        if (adapter == null) {
            adapter = new SelectableListAdapter(getActivity(), items);
            adapter.setRenderer(rowRenderer);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }

        // The renderer's mode is set to the fragment's on each show.
        rowRenderer.setMode(mode);
    }

    void updateSelectionState() {
        int total;
        if (adapter == null) {
            total = 0;
        } else {
            total = adapter.getSelectedCount();
        }

        // With nothing selected the button is disabled, so a delete can only start with at least
        // one row chosen.
        if (total == 0) {
            actionButton.setEnabled(false);
        } else {
            actionButton.setEnabled(true);
        }

        selectedText.setText(String.format(
                getString(R.string.download_progress_edit_count_selected, total)));
    }

    public void setMangaId(int mangaId) {
        this.mangaId = mangaId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * An asynchronous task that loads items.
     */
    static class LoadDownloadItemsTask extends ActivityAsyncTask<List<ListItem>> {

        /**
         * A weak reference so this task's own reads of the fragment do not keep it alive.
         */
        WeakReference<DownloadProgressFragment> fragmentRef;

        public LoadDownloadItemsTask(DownloadProgressFragment fragment) {
            super(fragment);
            fragmentRef = new WeakReference<DownloadProgressFragment>(fragment);
        }

        /**
         * Returns null without querying if the fragment or its activity is gone or finishing.
         * Otherwise it builds the list in two passes over the same tasks, downloading first and
         * queued second, each group under a header only when it is not empty. With 2 downloading
         * and 3 queued: the first pass gives [D1, D2], the header at index 0 gives [H, D1, D2],
         * the queued tasks are appended, and the queuing header goes in at downloadingCount + 1 =
         * 3, giving [H, D1, D2, Hq, Q1, Q2, Q3].
         */
        public List<ListItem> queryItems(Integer[] arguments) throws Exception {
            DownloadProgressFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return null;
            }
            int mangaId = arguments[0];
            List<DownloadTask> downloads = ServiceFactory.getInstance().getDownloadService().getDownloadProgress(mangaId);
            // The extra capacity of 2 is room for the two headers.
            List<ListItem> result = new ArrayList<ListItem>(downloads.size() + 2);

            // Both counts are reset on each load because the passes below add to them and the
            // header positions depend on them.
            fragment.downloadingCount = 0;
            fragment.queuingCount = 0;
            for (DownloadTask download : downloads) {
                if (download.downloading) {
                    result.add(ListItem.ofValue(download));
                    fragment.downloadingCount++;
                }
            }

            fragment.logger.log("DownloadProgressFragment", "num download = " + fragment.downloadingCount);
            if (fragment.downloadingCount > 0) {
                result.add(0, ListItem.ofHeader(fragment.getString(R.string.download_progress_section_downloading)));
            }

            for (DownloadTask download : downloads) {
                if (!download.downloading) {
                    result.add(ListItem.ofValue(download));
                    fragment.queuingCount++;
                }
            }

            if (fragment.queuingCount > 0) {
                if (fragment.downloadingCount > 0) {
                    // Index downloadingCount + 1 is just past the downloading header and its
                    // tasks, where the first queued row sits.
                    result.add(fragment.downloadingCount + 1, ListItem.ofHeader(fragment.getString(R.string.download_progress_section_queuing)));
                }
                else {
                    // With no downloading tasks the queued ones start at index 0, so their header
                    // goes first.
                    result.add(0, ListItem.ofHeader(fragment.getString(R.string.download_progress_section_queuing)));
                }
            }

            fragment.logger.log("DownloadProgressFragment", "num queuing = " + fragment.queuingCount);

            // With no tasks in either group there is nothing to show and the activity is closed;
            // the empty list is still returned.
            if (fragment.downloadingCount == 0 && fragment.queuingCount == 0) {
                fragment.getActivity().finish();
            }

            return result;
        }

        public void onItemsLoaded(List<ListItem> items) {
            // The base onSuccess is called here because the onSuccess override below forwards to
            // this method instead of calling it.
            super.onSuccess(items);
            DownloadProgressFragment fragment = fragmentRef.get();
            // The fragment may have gone between the query and this call, so the checks from
            // queryItems are repeated.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }

            fragment.showItems(items);
        }

        @Override
        public List<ListItem> runInBackground(Object... arguments) throws Exception {
            // The arguments array is the Integer[] built in loadItems, hence this cast.
            return queryItems((Integer[]) arguments);
        }

        @Override
        public void onSuccess(List<ListItem> value) {
            onItemsLoaded(value);
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
            DownloadProgressFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
                return;
            }
            fragment.logger.log(throwable.getMessage());
        }
    }

    /**
     * An asynchronous task that deletes the selected downloads.
     */
    static class DeleteDownloadsTask extends ActivityAsyncTask<Void> {

        public DeleteDownloadsTask(DownloadProgressFragment fragment) {
            super(fragment);
        }

        /**
         * After deletion the dialog is closed and the hosting activity is notified through
         * finishWithResult with an empty payload.
         */
        @Override
        public void onSuccess(Void value) {
            super.onSuccess(value);
            DownloadProgressFragment fragment = (DownloadProgressFragment) getFragment();
            if (null != fragment && null != fragment.getActivity() && !fragment.getActivity().isFinishing())
            {
                fragment.dismissProgressDialog();
                
                ((BaseMRFragmentActivity) fragment.getActivity()).finishWithResult(2, new Serializable[0]);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            super.onError(throwable);
            DownloadProgressFragment fragment = (DownloadProgressFragment) getFragment();
            if (null == fragment || null == fragment.getActivity())
            {
                return;
            }
            // On failure the error is logged, the dialog is dismissed and the activity is closed
            // with finish rather than finishWithResult.
            fragment.logger.log("DownloadProgressFragment", throwable.getMessage());
            fragment.dismissProgressDialog();
            fragment.getActivity().finish();
        }
        
        @Override
        public Void runInBackground(Object... arguments) throws Exception {
            // Task ids are copied into an array of the same size and in the order of the selected
            // items; an empty selection gives an empty array.
            List<ListItem> selectedItems = (List<ListItem>) arguments[0];
            Long[] taskIds = new Long[selectedItems.size()];
            for (int i = 0; i < selectedItems.size(); i++) {
                ListItem item = selectedItems.get(i);
                DownloadTask download = (DownloadTask) item.getValue();
                taskIds[i] = download.id;
            }
            DownloadScheduler.getInstance().removeDownloads(taskIds);
            return null;
        }
    }
}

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
import com.zalsavel.mangarock.android.shaolin.controls.TristateCheckBox;
import com.zalsavel.mangarock.android.shaolin.screens.BaseMRFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.DownloadingMangaAdapter;
import unnamed.ServiceFactory;

/**
 * Edition for downloading
 */
public class EditDownloadingFragment extends BaseMRDataFragment
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Widgets are bound in onCreateView. The adapter is built once, on the first cursor that
     * arrives in showCursor.
     */
    private ListView listView;
    private TextView countText;
    private TristateCheckBox checkAll;
    private TextView selectedText;
    private ImageButton actionButton;
    private View bottomBar;
    private DownloadingMangaAdapter adapter;

    /**************************************************************************
    Fragment Life Cycle
     **************************************************************************/

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null
     * (which is the default implementation). This will be called between onCreate(Bundle) and
     * onActivityCreated(Bundle).
     * If you return a View from here, you will later be called in onDestroyView() when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     *                           The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

        countText = (TextView) view.findViewById(R.id.count);
        // This screen hides the count label and always shows the bottom bar with the check-all
        // box, the selected text and the delete button.
        countText.setVisibility(View.GONE);

        // Footer
        selectedText = (TextView) view.findViewById(R.id.selectedText);
        checkAll = (TristateCheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnClickListener(this);

        actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(this);

        bottomBar = view.findViewById(R.id.bottomBar);
        bottomBar.setVisibility(View.VISIBLE);

        // Runs before any adapter exists, so the count is 0. The delete button starts disabled.
        updateSelectionState();
        return view;
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally tied to Activity.onResume() of the containing Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Queries again on every resume, unless loadData finds the screen closing.
        loadData();
    }

    /**************************************************************************
    Implementation of onItemClickListener
     **************************************************************************/

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access the data associated with the selected item.
     *
     * @param parent The AdapterView where the click happened.
     * @param view The view within the AdapterView that was clicked (this will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Ignores clicks before the first load, and after the loader reset or closed the cursor.
        if(adapter == null || adapter.getCursor() == null || adapter.getCursor().isClosed()) return;

        Cursor cursor = adapter.getCursor();
        // The cursor is shared with the adapter, so its position is saved and restored at the end.
        // Meanwhile it points at the clicked row, mapped through getCursorPosition.
        int oldPosition = cursor.getPosition();
        cursor.moveToPosition(adapter.getCursorPosition(position));

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        // The visible checkbox is toggled in place. The adapter's state is toggled next so both
        // agree.
        checkBox.toggle();

        adapter.toggleItem(position);

        updateSelectionState();

        // Row clicks give state 2 whenever anything is checked, even if every row is now checked.
        // State 1 comes only from the box. With nothing checked the box returns to 0.
        if (adapter.getCheckedCount() > 0) {
            checkAll.setTristate(2);
        } else {
            checkAll.setTristate(0);
        }

        cursor.moveToPosition(oldPosition);
    }

    /**************************************************************************
    Implementation of onClickListener
     **************************************************************************/

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v) {
        // The button is enabled only when a row is checked, which needs an adapter, so adapter is
        // non-null here.
        if (v == actionButton) {
            // The host activity must be a BaseMRFragmentActivity, or this cast throws.
            BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
            activity.showProgressDialog(0, R.string.download_downloading_edit_dialog_title);
            DeleteDownloadingTask task = new DeleteDownloadingTask(this);
            // The checked id list is the first task argument, read back from objects[0].
            task.start(new Object[]{adapter.getCheckedIds()});

        } else if (v == checkAll && adapter != null) {
            // State 0 checks every row. States 1 and 2 both clear every row.
            switch (checkAll.getTristate()) {
                case 0:
                    // Now it is checked
                    adapter.setAllChecked(true);
                    checkAll.setTristate(1);
                    break;
                case 1:
                    // Make it uncheck
                    adapter.setAllChecked(false);
                    checkAll.setTristate(0);
                    break;
                case 2:
                    // Now it is uncheck
                    adapter.setAllChecked(false);
                    checkAll.setTristate(0);
                    break;
            }
            adapter.notifyDataSetChanged();
            updateSelectionState();
        }

    }

    /**************************************************************************
    Implementation of Callbacks of loader
     **************************************************************************/

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id The ID whose loader is to be created.
     * @param args Any arguments supplied by the caller.
     * @return Return a new Loader instance that is ready to start loading.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new DownloadingCursorLoader(this);
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader The Loader that has finished.
     * @param data The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // data may be null when loadCursor returned early for a gone or detached fragment.
        showCursor((Loader<Cursor>) loader, (Cursor) data);
    }

    /**
     * Called when a previously created loader is being reset, and thus making its data unavailable.
     * The application should at this point remove any references it has to the Loader's data.
     *
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(final Loader loader) {
        if (adapter != null) {
            // Drops the adapter's cursor so rows are not read from data the loader is releasing.
            adapter.changeCursor(null);
        }
    }

    /**************************************************************************
    Intent methods of fragment
     **************************************************************************/

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        // While dataLoaded is false, this builds the adapter in check mode 1, attaches it and sets
        // the flag. Afterwards each result goes to the existing adapter.
        if (!dataLoaded) {
            adapter = new DownloadingMangaAdapter(getActivity(), cursor);
            adapter.setMode(1);

            listView.setAdapter(adapter);
            dataLoaded = true;
        } else {
            adapter.swapCursor(cursor);
        }

        updateListColors();
        hideLoading();
    }

    public void showError(Throwable exception) {
        logger.log("EditDownloadingFragment", exception.getMessage());
        hideLoading();
    }

    @Override
    public void loadData() {
        // Skips loading while the activity is missing or finishing or the fragment is being
        // removed, so no loader starts for a closing screen.
        if (getActivity() == null || getActivity().isFinishing() || isRemoving()) {
            return;
        }
        // initLoader may reuse a kept loader with id 0. After data has arrived, restartLoader
        // forces a fresh query.
        if (!dataLoaded) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**************************************************************************
    Interlal methods
     **************************************************************************/

    private void updateListColors() {
        if (adapter != null) {
            // Background follows row count parity. For example, 6 rows give list_item_bg and 5
            // rows give list_alternate_bg.
            if (adapter.getDataCount() % 2 == 0) {
                listView.setBackgroundColor(getResources().getColor(R.color.list_item_bg));
            } else {
                listView.setBackgroundColor(getResources().getColor(R.color.list_alternate_bg));
            }
        }
    }

    private void updateSelectionState() {
        // A null adapter counts as 0 checked, which keeps the button disabled.
        int count = adapter == null ? 0 : adapter.getCheckedCount();
        if (count == 0) {
            this.actionButton.setEnabled(false);
        } else {
            this.actionButton.setEnabled(true);
        }

        selectedText.setText(
                String.format(getString(R.string.download_downloaded_edit_count_selected, count)));
    }

    /**************************************************************************
    Private classes
     **************************************************************************/

    static class DownloadingCursorLoader extends ActivityCursorLoader {
        /**
         * Held weakly so a running load does not keep the fragment alive.
         */
        private WeakReference<EditDownloadingFragment> fragmentRef;

        public DownloadingCursorLoader(EditDownloadingFragment fragment) {
            // Takes the activity from the fragment, so the fragment must be attached when the
            // loader is created.
            super(fragment.getActivity());
            fragmentRef = new WeakReference<EditDownloadingFragment>(fragment);
        }

        /**
         * Retrieves the downloading manga in background
         *
         * @return Cursor contains data
         * @throws Exception
         */
        @Override
        public Cursor loadCursor() throws Exception {
            EditDownloadingFragment fragment = fragmentRef.get();
            // Returns null instead of querying once the fragment is collected or detached.
            if (fragment == null || fragment.getActivity() == null) return null;

            ServiceFactory serviceFactory = ServiceFactory.getInstance();
            // Takes no filter argument, unlike the downloaded and favorite queries.
            return serviceFactory.getMangaService().queryDownloadQueueCursor();
        }

        /**
         * When have errors, show error
         *
         * @param throwable Errors
         */
        @Override
        public void onLoadError(Throwable throwable) {
            // Base handling runs first. The fragment is told only while still attached.
            super.onLoadError(throwable);

            EditDownloadingFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;

            fragment.showError(throwable);
        }
    }


    /**
     * Task to delete selected manga
     * <p/>
     * When done, successful or not, task will finish activity
     */
    static class DeleteDownloadingTask extends ActivityAsyncTask {

        public DeleteDownloadingTask(final EditDownloadingFragment fragment) {
            super(fragment);
        }

        @Override
        public void onSuccess(final Object result) {
            // Routes the untyped result to onDeleteSuccess, which calls the base onSuccess itself.
            onDeleteSuccess((Void) result);
        }

        @Override
        public Object runInBackground(final Object... objects) throws Exception {
            // Runs off the main thread and always yields null.
            return deleteSelected(objects);
        }

        /**
         * Called when the task is invoked to perform the background computation.
         *
         * @param objects The parameters of the task.
         * @return null
         * @throws Exception
         */
        public Void deleteSelected(final Object... objects) throws Exception {
            // objects[0] must be a List. Its element type is not checked by this cast.
            List<Integer> mangaIds = (List<Integer>) objects[0];
            ServiceFactory serviceFactory = ServiceFactory.getInstance();
            serviceFactory.getDownloadService().deleteDownloading(mangaIds);
            return null;
        }

        /**
         * Called when deleted successful
         *
         * @param result Empty
         */
        public void onDeleteSuccess(final Void result) {
            super.onSuccess(result);

            EditDownloadingFragment fragment = (EditDownloadingFragment) getFragment();
            // Also returns when the activity is already finishing, so the dialog dismissal and
            // finish are not repeated for a closing screen.
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) return;

            // The user leaves this screen after every delete attempt that reaches an attached
            // fragment, on success or error.
            fragment.dismissProgressDialog();

            fragment.getActivity().finish();
        }

        /**
         * Called when have error
         *
         * @param throwable Error
         */
        @Override
        public void onError(final Throwable throwable) {
            super.onError(throwable);

            EditDownloadingFragment fragment = (EditDownloadingFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) return;

            // The error is only logged; the screen still closes.
            fragment.logger.log("EditDownloadingFragment", throwable.getMessage());

            fragment.dismissProgressDialog();
            fragment.getActivity().finish();
        }
    }
}

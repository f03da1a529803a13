package com.zalsavel.mangarock.android.shaolin.fragments;

import android.app.Activity;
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

import java.lang.ref.WeakReference;
import java.util.List;

import unnamed.ActivityAsyncTask;
import unnamed.ActivityCursorLoader;
import unnamed.FavoriteListAdapter;
import unnamed.ServiceFactory;

/**
 * Edition for favorite
 */
public class EditFavoriteFragment extends BaseMRDataFragment
        implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Widgets are bound in onCreateView. The adapter is built once, on the first cursor.
     */
    private ListView listView;
    private TextView countText;
    private TristateCheckBox checkAll;
    private TextView selectedText;
    private ImageButton actionButton;
    private View bottomBar;
    private FavoriteListAdapter adapter;
    /**
     * Stays false until the first cursor arrives. It decides between initLoader and restartLoader
     * in startLoader, and between building the adapter or not.
     */
    private boolean loaded;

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
        // This screen hides the count label and always shows the bottom bar.
        countText.setVisibility(View.GONE);

        // Footer
        selectedText = (TextView) view.findViewById(R.id.selectedText);
        checkAll = (TristateCheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnClickListener(this);

        actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(this);

        bottomBar = view.findViewById(R.id.bottomBar);
        bottomBar.setVisibility(View.VISIBLE);

        // Runs before any adapter exists, so the count is 0 and the delete button starts disabled.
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
        // Queries again on every resume, so removed favorites disappear when the screen returns.
        startLoader();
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
        // The cursor is shared with the adapter, so its position is saved and put back at the end.
        // Meanwhile it points at the clicked row, mapped through getCursorPosition.
        int oldPosition = cursor.getPosition();
        cursor.moveToPosition(adapter.getCursorPosition(position));

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        // The visible checkbox is toggled in place. The adapter's state is toggled next so both
        // agree.
        checkBox.toggle();

        adapter.toggleItem(position);

        updateSelectionState();

        // Row clicks give state 2 whenever anything is checked, even when all rows are. State 1
        // comes only from the box itself.
        if (adapter.getCheckedCount() > 0) {
            checkAll.setTristate(2);
        } else {
            checkAll.setTristate(0);
        }

        cursor.moveToPosition(oldPosition);
    }

    /*************************************************************************
    Implementation of onClickListener
    *************************************************************************/

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v) {
        if (v == actionButton) {
            // The dialog is shown through the fragment, so no cast of the host activity is needed
            // here.
            showProgressDialog(0, R.string.manga_favorite_dialog_title_Delete_Favorites);
            DeleteFavoriteTask task = new DeleteFavoriteTask(this);
            // Reached only with at least one row checked, since the button is disabled otherwise.
            // The id list is read back from objects[0].
            task.start(adapter.getCheckedIds());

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
        return new FavoriteCursorLoader(this);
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
    Public methods of fragment
     **************************************************************************/

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        if (!loaded) {
            // The flag is set before the adapter is built.
            loaded = true;

            adapter = new FavoriteListAdapter(getActivity(), cursor);
            adapter.setMode(1);

            listView.setAdapter(adapter);
        }

        // Runs on every result, the first included, where it receives the same cursor the adapter
        // was just built with. The list background is not recalculated on this screen.
        adapter.swapCursor(cursor);

        hideLoading();
    }

    public void showError(Throwable exception) {
        // Logs under the tag EditFavoriteMangaFragment, the same tag DeleteFavoriteTask.onError
        // uses.
        logger.log("EditFavoriteMangaFragment", exception.getMessage());
        hideLoading();
    }

    /**************************************************************************
    Interlal methods
     **************************************************************************/

    private void startLoader() {
        if (!loaded) {
            // initLoader may reuse a kept loader with id 0. After the first result, restartLoader
            // forces a fresh query.
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * Update the action button and the selected text based on number of checked manga
     */
    private void updateSelectionState() {
        // A null adapter counts as 0 checked, which keeps the button disabled.
        int count = adapter == null ? 0 : adapter.getCheckedCount();
        if (count == 0) {
            this.actionButton.setEnabled(false);
        } else {
            this.actionButton.setEnabled(true);
        }

        selectedText.setText(
                String.format(getString(R.string.manga_favorite_edit_count_Selected, count)));
    }

    /**************************************************************************
    Private classes
     **************************************************************************/

    static class FavoriteCursorLoader extends ActivityCursorLoader {
        /**
         * Held weakly so a running load does not keep the fragment alive.
         */
        private WeakReference<EditFavoriteFragment> fragmentRef;

        public FavoriteCursorLoader(EditFavoriteFragment activity) {
            // Takes the activity from the fragment, so the fragment must be attached when the
            // loader is created.
            super(activity.getActivity());
            fragmentRef = new WeakReference<EditFavoriteFragment>(activity);
        }

        /**
         * Retrieves the favorite manga in background
         *
         * @return Cursor contains data
         * @throws Exception
         */
        @Override
        public Cursor loadCursor() throws Exception {
            EditFavoriteFragment fragment = fragmentRef.get();
            // Returns null instead of querying once the fragment is collected or detached.
            if (fragment == null || fragment.getActivity() == null) return null;
            ServiceFactory serviceFactory = ServiceFactory.getInstance();
            // The cast selects the String overload and passes null as its argument.
            return serviceFactory.getMangaService().queryFavoritesCursor((String) null);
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

            EditFavoriteFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) return;

            fragment.showError(throwable);
        }
    }


    /**
     * Task to delete selected manga from favorites
     * <p/>
     * When done, successful or not, task will finish activity
     */
    static class DeleteFavoriteTask extends ActivityAsyncTask {

        public DeleteFavoriteTask(final EditFavoriteFragment fragment) {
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
            // objects[0] is the adapter's list of Integer manga ids.
            List<Object> oids = (List<Object>) objects[0];
            ServiceFactory serviceFactory = ServiceFactory.getInstance();
            serviceFactory.getMangaService().deleteFavorites(oids);
            return null;
        }

        /**
         * Called when deleted successful
         *
         * @param result Empty
         */
        public void onDeleteSuccess(final Void result) {
            super.onSuccess(result);

            EditFavoriteFragment fragment = (EditFavoriteFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) return;

            fragment.dismissProgressDialog();

            // RESULT_OK is set only on success. After an error the activity finishes without it,
            // so the caller can tell whether favorites were removed.
            fragment.getActivity().setResult(Activity.RESULT_OK);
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

            EditFavoriteFragment fragment = (EditFavoriteFragment) getFragment();
            if (fragment == null || fragment.getActivity() == null) return;

            // The error is only logged; the screen still closes without a result set here.
            fragment.logger.log("EditFavoriteMangaFragment", throwable.getMessage());

            fragment.dismissProgressDialog();
            fragment.getActivity().finish();
        }
    }

}

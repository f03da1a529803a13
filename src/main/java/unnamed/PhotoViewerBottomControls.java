/*
 * Finds the bottom bar's views in the given root and passes the previous and next clicks and the
 * film toggle to the listener. refresh redraws the bar from the listener's visibility and the
 * viewer's film mode, page and count. Every view lookup is used unchecked, so the root must hold
 * all five views. After onDestroy, bar is null and refresh returns at once.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

/**
 * The reader's bottom bar: previous and next chapter, the page number and the film strip switch.
 * It shows while the controls do.
 */
public class PhotoViewerBottomControls implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public interface BottomControlsListener {
        void onNextPage();

        void onPrevPage();

        void onFilmModeRequested(boolean enabled);

        boolean isControlsVisible();
    }

    private final PhotoViewer viewer;
    private final BottomControlsListener listener;
    private final boolean online;
    private View bar;
    private TextView pageText;
    private ToggleButton filmButton;

    public PhotoViewerBottomControls(PhotoViewer viewer, BottomControlsListener listener, RelativeLayout root, boolean online) {
        this.viewer = viewer;
        this.listener = listener;
        this.online = online;
        this.bar = root.findViewById(R.id.photoviewer_bottom_bar);
        this.pageText = (TextView) root.findViewById(R.id.photoviewer_page_text);
        this.filmButton = (ToggleButton) root.findViewById(R.id.photoviewer_film_button);
        root.findViewById(R.id.photoviewer_prev_button).setOnClickListener(this);
        root.findViewById(R.id.photoviewer_next_button).setOnClickListener(this);
        filmButton.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the next and previous buttons are registered here, so any click other than next
        // counts as previous.
        if (v.getId() == R.id.photoviewer_next_button) {
            listener.onNextPage();
        } else {
            listener.onPrevPage();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        listener.onFilmModeRequested(checked);
    }

    /**
     * Shows the bar with the controls and the current page's number, none on the ad page.
     */
    public void refresh() {
        if (bar == null) {
            return;
        }
        bar.setVisibility(listener.isControlsVisible() ? View.VISIBLE : View.GONE);
        // setChecked fires onCheckedChanged when the state differs, so a refresh can pass the
        // viewer's film mode back through onFilmModeRequested.
        filmButton.setChecked(viewer.isFilmMode());
        Photo photo = viewer.getCurrentPhoto();
        // When online, one photo is left out of the total, e.g. 21 photos give 20 pages.
        int pages = online ? viewer.getPhotoCount() - 1 : viewer.getPhotoCount();
        // The index is zero-based, so index 4 of 20 pages reads as page 5 of 20. With no current
        // photo, or on the ad page, the text is empty.
        pageText.setText(photo == null || photo instanceof PhotoViewerAd ? ""
                : viewer.getString(R.string.photoviewer_page_format, photo.getItem().getIndex() + 1, pages));
    }

    public void onDestroy() {
        // Detaching the listener first means a later setChecked no longer reaches the listener.
        // Clearing bar makes refresh return early.
        filmButton.setOnCheckedChangeListener(null);
        bar = null;
    }
}

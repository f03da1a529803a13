/*
 * Looks up the top bar's views once and sends every button click to the matching listener method.
 * The owner can show or hide the bar, set both titles, set the progress percentage and set the
 * lock button's state. The listener's boolean results are ignored here. The progress text is
 * formatted through the viewer's string resources.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

/**
 * The reader's top bar: back, the manga and chapter titles, the download percentage, refresh,
 * rotation lock and settings.
 */
public class PhotoViewerTopControls implements View.OnClickListener {

    public interface TopControlsListener {
        boolean onBackClick(View v);

        boolean onRefreshClick(View v);

        boolean onLockClick(View v);

        boolean onSettingClick(View v);
    }

    private final PhotoViewer viewer;
    private final TopControlsListener listener;
    private final View bar;
    private final TextView title;
    private final TextView subtitle;
    private final TextView progress;
    private final Button lockButton;
    private final View settingsButton;

    public PhotoViewerTopControls(PhotoViewer viewer, TopControlsListener listener, RelativeLayout root) {
        this.viewer = viewer;
        this.listener = listener;
        this.bar = root.findViewById(R.id.photoviewer_top_bar);
        this.title = (TextView) root.findViewById(R.id.photoviewer_title);
        this.subtitle = (TextView) root.findViewById(R.id.photoviewer_subtitle);
        this.progress = (TextView) root.findViewById(R.id.photoviewer_progress);
        this.lockButton = (Button) root.findViewById(R.id.photoviewer_lock_button);
        this.settingsButton = root.findViewById(R.id.photoviewer_setting_button);
        root.findViewById(R.id.photoviewer_back_button).setOnClickListener(this);
        root.findViewById(R.id.photoviewer_refresh_button).setOnClickListener(this);
        lockButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks are told apart by view id. Anything other than back, refresh or lock is treated
        // as settings, the only other view registered here.
        if (id == R.id.photoviewer_back_button) {
            listener.onBackClick(v);
        } else if (id == R.id.photoviewer_refresh_button) {
            listener.onRefreshClick(v);
        } else if (id == R.id.photoviewer_lock_button) {
            listener.onLockClick(v);
        } else {
            listener.onSettingClick(v);
        }
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    public void hide() {
        bar.setVisibility(View.GONE);
    }

    /**
     * The selected state sets the button's look. The label names the action a tap will take: a
     * locked rotation shows the unlock text, an unlocked one the lock text.
     */
    public void setRotationLocked(boolean locked) {
        lockButton.setSelected(locked);
        lockButton.setText(locked ? R.string.photoviewer_unlock_rotation : R.string.photoviewer_lock_rotation);
    }

    /**
     * Returns the settings button, so callers can place other views relative to it.
     */
    public View getSettingsAnchor() {
        return settingsButton;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
    }

    /**
     * The percentage is not checked, so a value outside 0 to 100 is shown as given.
     */
    public void setProgress(int percent) {
        progress.setText(viewer.getString(R.string.photoviewer_progress_format, percent));
    }
}

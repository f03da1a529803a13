/*
 * Adds one centred 96 dp ImageView to the reader's gallery root on first use and reuses it for
 * every notice. A runnable posted on that view hides it after SHOW_TIME. The lifecycle methods
 * hide it, and onDestroy also removes it from its parent, so the next showNotification builds a
 * new one.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

/**
 * A notice icon (rotation lock, reading direction, zoom lock) shown for a moment in the middle of
 * the reader.
 */
public class ScreenNotification {
    /**
     * Display time in milliseconds, used as the postDelayed delay.
     */
    private static final long SHOW_TIME = 1500;

    private final PhotoViewer viewer;
    private ImageView notification;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public ScreenNotification(PhotoViewer viewer) {
        this.viewer = viewer;
    }

    public void showNotification(int drawableRes) {
        if (notification == null) {
            notification = new ImageView(viewer);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ColorUtil.dpToPx(96), ColorUtil.dpToPx(96));
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((ViewGroup) viewer.findViewById(R.id.gallery_root)).addView(notification, params);
        }
        notification.setImageResource(drawableRes);
        notification.setVisibility(View.VISIBLE);
        // Removing the pending hide restarts the timer, so a second notice shown within 1500 ms
        // stays its full time.
        notification.removeCallbacks(hideRunnable);
        notification.postDelayed(hideRunnable, SHOW_TIME);
    }

    private void hide() {
        if (notification != null) {
            // Cancels a pending hide so that it cannot run again after an early hide.
            notification.removeCallbacks(hideRunnable);
            notification.setVisibility(View.GONE);
        }
    }

    public void onPause() {
        hide();
    }

    public void onStop() {
        hide();
    }

    public void onDestroy() {
        hide();
        if (notification != null) {
            ((ViewGroup) notification.getParent()).removeView(notification);
            notification = null;
        }
    }
}

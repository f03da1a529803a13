/*
 * Builds the viewer's settings popup from a layout and forwards each control change to a
 * SettingListener. The constructor inflates the view, wires the brightness bar and three switches
 * to the listener, and adjusts switch widths by label length. It then creates the PopupWindow,
 * whose dismissal records a time and notifies the listener. Setters push viewer state back into
 * the controls through setProgress and setChecked, so when a value changes, the attached listeners
 * fire and report it back. show, hide and the dismiss methods drive the window, and isShowing
 * treats a very recent dismissal as still showing.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsavel.mangarock.android.shaolin.App;
import com.zalsavel.mangarock.android.shaolin.R;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

public class SettingPopup {
    private PopupWindow popupWindow;
    private View divider01;
    private View divider02;
    private Switch readingDirectionSwitch;
    private Switch readingModeSwitch;
    private Switch autoLockZoomSwitch;
    private SeekBar brightnessSeekBar;
    private View contentView;
    Logger logger = LoggerFactory.getLogger();
    private String tag = "PhotoViewerSetting";
    /**
     * Time of the last dismissal from System.currentTimeMillis, 0 until the first one; read by
     * isShowing.
     */
    private long lastDismissTime = 0;
    /**
     * Set when the constructor swapped widths because the auto-lock zoom label is longer;
     * setReadingDirectionVisible then leaves the auto-lock zoom width alone.
     */
    private boolean labelsWidened = false;

    /**
     * Each callback is driven by a control's listener, so it also fires when the setters below
     * change that control's state.
     */
    public static interface SettingListener {
        public void onBrightnessChanged (int brightness);
        public void onReadingDirectionChanged (boolean leftToRight) ;
        public void onReadingModeChanged (boolean slide) ;
        public void onAutoLockZoomChanged (boolean isAutoLockZoom) ;
        public void onPopupShown() ;
        public void onPopupDismissed() ;
    }

    private SettingListener listener;
    private PhotoViewer photoViewer;

    /**
     * Every lookup expects the photoviewer_setting layout to contain these ids. The listener is
     * both stored and captured by the anonymous control listeners.
     */
    public SettingPopup (PhotoViewer photoViewer, final SettingListener listener) {
        this.photoViewer = photoViewer;
        this.contentView = photoViewer.getLayoutInflater().inflate(R.layout.photoviewer_setting, null);

        this.listener = listener;
        TextView brightLabel = (TextView) contentView.findViewById(R.id.photoviewer_setting_brightness_text);
        brightLabel.setTypeface(App.getLightTypeface());

        brightnessSeekBar = (SeekBar) contentView.findViewById(R.id.photoviewer_setting_brightness_seek_bar);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress plus the offset puts reported values on a range ending at 100, whatever
                // the bar's max: with max 80 the offset is 20, so progress 0 reports 20 and
                // progress 30 reports 50.
                listener.onBrightnessChanged(getBrightnessOffset() + i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        readingDirectionSwitch = (Switch) contentView.findViewById(R.id.photoviewer_setting_reading_direction_switch);
        readingDirectionSwitch.setTypeface(App.getLightTypeface());
        readingDirectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checked state is passed as leftToRight.
                listener.onReadingDirectionChanged(b);
            }
        });
        divider01 = contentView.findViewById(R.id.photoviewer_setting_divider_01);
        divider02 = contentView.findViewById(R.id.photoviewer_setting_divider_02);

        readingModeSwitch = (Switch) contentView.findViewById(R.id.photoviewer_setting_reading_mode_switch);
        readingModeSwitch.setTypeface(App.getLightTypeface());
        readingModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The checked state is passed as the slide flag.
                listener.onReadingModeChanged(b);
            }
        });


        autoLockZoomSwitch = (Switch) contentView.findViewById(R.id.photoviewer_setting_auto_lock_zoom_switch);
        autoLockZoomSwitch.setTypeface(App.getLightTypeface());
        autoLockZoomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                listener.onAutoLockZoomChanged(b);
            }
        });

        // when the auto-lock zoom label is longer, let the reading direction switch fill the width instead
        if (autoLockZoomSwitch.getText().length() > readingDirectionSwitch.getText().length()) {
            logger.debug("Hello con co");
            // Each layout params object is changed and then set back, so the view requests a new
            // layout with the new width.
            ViewGroup.LayoutParams zoomParams = autoLockZoomSwitch.getLayoutParams();
            zoomParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            autoLockZoomSwitch.setLayoutParams(zoomParams);
            ViewGroup.LayoutParams directionParams = readingDirectionSwitch.getLayoutParams();
            directionParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            readingDirectionSwitch.setLayoutParams(directionParams);
            // Recorded so setReadingDirectionVisible does not undo this width choice.
            labelsWidened = true;
        }


        // WRAP_CONTENT in both directions, so the window sizes itself to the inflated content.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With outside touches enabled and a background set, PopupWindow dismisses itself on a tap
        // outside its content, which runs the dismiss listener below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Stored before notifying, so isShowing called from onPopupDismissed already sees
                // the new time and returns true for the next 100 ms.
                lastDismissTime = System.currentTimeMillis();
                listener.onPopupDismissed();
            }
        });


    }

    /**
     * Shifts bar progress into the listener's brightness range: 100 minus the bar's max, or 0 if
     * the bar is null.
     */
    private int getBrightnessOffset () {
        return brightnessSeekBar == null ? 0 : 100 - brightnessSeekBar.getMax();
    }

    /**
     * Inverse of the mapping in onProgressChanged: brightness 50 with max 80 sets progress 30, and
     * the listener hears 50 back if the progress changed. A brightness below the offset gives
     * negative progress, which ProgressBar clamps to 0.
     */
    public void setBrightness (int brightness) {
        if (brightnessSeekBar != null) {
            logger.debug(tag, "setBrightness " + brightness);
            brightnessSeekBar.setProgress(brightness - getBrightnessOffset());
        }
    }

    /**
     * setChecked calls the switch listener only when the state actually changes, so passing the
     * current state sends no onReadingDirectionChanged.
     */
    public void setLeftToRight(boolean b) {
        if (readingDirectionSwitch != null)
            readingDirectionSwitch.setChecked(b);
    }

    /**
     * The viewer is called back even when the switch already stands so, to clear its pending flag.
     */
    public void setPortrait(boolean b) {
        // The listener is reached either way. When the switch already equals b, it is called
        // directly, because setChecked would not call it. Otherwise setChecked flips the switch
        // and its listener makes the call.
        if (readingModeSwitch != null) {
            if (readingModeSwitch.isChecked() == b)
                listener.onReadingModeChanged(b);
            readingModeSwitch.setChecked(b);
        }
    }

    /**
     * Shows or hides the reading direction switch together with divider01. Unless labelsWidened is
     * set, the auto-lock zoom switch fills the width while the direction switch is visible and
     * wraps its content while it is gone. autoLockZoomSwitch and divider01 are used without null
     * checks, relying on the constructor having set them.
     */
    public void setReadingDirectionVisible (boolean b) {

        if (readingDirectionSwitch != null) {

            if (b) {
                if (!labelsWidened) {
                    ViewGroup.LayoutParams zoomParams = autoLockZoomSwitch.getLayoutParams();
                    zoomParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    autoLockZoomSwitch.setLayoutParams(zoomParams);
                }

                divider01.setVisibility(View.VISIBLE);
                readingDirectionSwitch.setVisibility(View.VISIBLE);
                logger.debug("setReadingDirectionVisible " + b);
            } else {
                if (!labelsWidened) {
                    ViewGroup.LayoutParams zoomParams = autoLockZoomSwitch.getLayoutParams();
                    zoomParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    autoLockZoomSwitch.setLayoutParams(zoomParams);
                }

                divider01.setVisibility(View.GONE);
                readingDirectionSwitch.setVisibility(View.GONE);
                logger.debug("setReadingDirectionVisible " + b);
            }
        }
    }

    public void show (View v) {
        // Anchored below v with an x offset of 1000 px and a y offset of 3 dp converted to px; the
        // listener is told right after the window is shown.
        popupWindow.showAsDropDown(v, 1000 , ColorUtil.dpToPx(3));
        listener.onPopupShown();
    }

    public void hide() {
        // Dismissal runs the dismiss listener, which updates lastDismissTime and calls
        // onPopupDismissed.
        logger.debug(tag, "hide " + lastDismissTime);
        popupWindow.dismiss();
    }

    /**
     * Example: 50 ms after a dismissal this returns true, and 150 ms after it returns false.
     */
    public boolean isShowing() {
        // a popup dismissed less than 100 ms ago still counts as showing
        return popupWindow.isShowing() ||
                (!popupWindow.isShowing() && (System.currentTimeMillis() - lastDismissTime < 100));
    }

    public void dismiss() {
        dismissIfShowing();
    }

    /**
     * Like dismiss and onDestroy, this only closes an open window, so calling these repeatedly or
     * in any order does nothing further once the popup is closed.
     */
    public void onStop() {
        dismissIfShowing();
    }

    public void onDestroy() {
        dismissIfShowing();
    }
    /**
     * Dismisses only a window that is showing, so lastDismissTime and onPopupDismissed change only
     * on a real dismissal.
     */
    public void dismissIfShowing() {

        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }
}

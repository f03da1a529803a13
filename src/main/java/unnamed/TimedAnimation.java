package unnamed;

import android.view.animation.Interpolator;

/**
 * Time-driven animation. startTime holds either a real clock time or one of two negative
 * sentinels: not running, or start on the next update().
 */
public abstract class TimedAnimation {
    private int duration;
    private long startTime = ANIMATION_NOT_READY;
    private Interpolator interpolator;

    public void setStartTime (long time) {
        startTime = time;
    }

    public void setDuration (int duration) {
        this.duration = duration;
    }

    protected abstract void applyProgress (float progress);

    public boolean isRunning() {
        return startTime != ANIMATION_NOT_READY;
    }

    public boolean update (long time) {

        if (startTime == ANIMATION_NOT_READY) {
            return false;
        }

        if (startTime == ANIMATION_START_AT_FIRST_CALL) {
            startTime = time;
        }

        int elapsed = (int) (time - startTime);

        // Determine where we are in the animation.  Calculate the
        // interpolation ratio (how far between start state and end state
        // we are).  A ratio of 0.0 means we're still at the original state,
        // 1.0 means we've arrived.
        float ratio = MathUtils.clamp((float) elapsed / duration, 0.0f, 1.0f);

        Interpolator interpolator = this.interpolator;
        float normalizedTime =
                interpolator != null ? interpolator.getInterpolation(ratio) : ratio;
        applyProgress(normalizedTime);

        // Progress 1.0 has already been applied above, so the end state is always drawn on the
        // final update.
        if (elapsed >= duration) {
            startTime = ANIMATION_NOT_READY; // mark as done
        }

        return isRunning();
    }

    /**
     * Negative, so they cannot clash with real clock times.
     */
    private static final int ANIMATION_NOT_READY = -2;
    private static final int ANIMATION_START_AT_FIRST_CALL = -1;
}

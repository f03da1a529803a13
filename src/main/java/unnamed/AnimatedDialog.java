/*
 * Groups view animations so a dialog can show or hide several views at once and hear when all of
 * them have begun and ended. Callers fill an AnimationQueue with addAnimation, set a listener and
 * call start. start does not empty the queue, so clear() is needed before the queue is filled
 * again.
 */
package unnamed;

import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Animation helpers of the fragment dialogs.
 */
public class AnimatedDialog {

    public interface VisibilityListener {
        void onStarted();

        void onFinished();
    }

    /**
     * Starts all its animations together, each on its view. The listener hears onStarted at once
     * and onFinished when the last one ends, or straight away when the queue is empty.
     */
    public static class AnimationQueue {
        private final List<Pair<View, Animation>> animations = new ArrayList<Pair<View, Animation>>();
        private VisibilityListener listener;
        private int running;

        public void clear() {
            animations.clear();
        }

        public void addAnimation(View view, Animation animation) {
            animations.add(new Pair<View, Animation>(view, animation));
        }

        public void setListener(VisibilityListener listener) {
            this.listener = listener;
        }

        public void start() {
            if (listener != null) {
                listener.onStarted();
            }
            // Counts the animations that have not ended yet. Each end lowers the count, and the
            // end that reaches 0 fires onFinished. With three animations, the third end takes the
            // count from 1 to 0.
            running = animations.size();
            if (running == 0) {
                finished();
                return;
            }
            for (Pair<View, Animation> pair : animations) {
                final Animation animation = pair.second;
                // Replaces any listener the animation already had, so an AnimationListener the
                // caller set on it is no longer called.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation a) {
                    }

                    @Override
                    public void onAnimationEnd(Animation a) {
                        if (--running == 0) {
                            finished();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation a) {
                    }
                });
                pair.first.startAnimation(animation);
            }
        }

        private void finished() {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }
}

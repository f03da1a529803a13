/*
 * Animates a zoom-and-rotate transition with an optional image layer drawn in front of or behind
 * the content. A ZoomPreset holds start and end values, and applyProgress interpolates them from
 * the progress TimedAnimation passes each frame. It stores content scale and rotation for
 * applyTransform, alpha and scale for drawFront, and values from the spin and fade fields for
 * drawBack. Once the animation stops running, update recycles the held drawable and stops
 * AnimationClock, after which both draw methods draw nothing.
 */
package unnamed;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class ZoomTransition extends TimedAnimation {

    /**
     * Fields are public and mutable, and SHOW and HIDE are shared instances, so changing a field
     * on them changes every transition built from them. Unset fields keep their defaults, for
     * example duration 330 ms and rotation 1 to 1.
     */
    public static class ZoomPreset {
        private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

        public int durationMs = 330;

        public float startAlpha = 0;
        public float endAlpha = 0;

        public float startScale= 0;
        public float endScale = 0;

        public float startRotation = 1;
        public float endRotation = 1;

        public float startZoom = 1;
        public float endZoom = 1;

        public float startSpin = 0;
        public float endSpin = 0;

        public float startFade = 0;
        public float endFade = 0;

        public Interpolator interpolator = decelerateInterpolator;


        static public final ZoomPreset SHOW = new ZoomPreset();
        static {
            // SHOW zooms the content from 3 to 1 and rotates it from 0.5 to 1, while the front
            // layer fades from alpha 0.5 to 0 and shrinks from scale 1 to 0. Spin stays 0, so
            // drawBack draws nothing.
            SHOW.startAlpha = 0.5f;
            SHOW.endAlpha = 0;
            SHOW.startScale= 1;
            SHOW.endScale = 0;
            SHOW.startRotation = 0.5f;
            SHOW.endRotation = 1;
            SHOW.startZoom = 3;
            SHOW.endZoom = 1;
        }

        static public final ZoomPreset HIDE = new ZoomPreset();
        static {
            // HIDE zooms from 0.25 to 1 and rotates from 0 to 1, while the back layer's alpha
            // falls from 1 to 0 as its scale grows from 1 to 3. Alpha stays 0, so drawFront draws
            // nothing.
            HIDE.startSpin = 1;
            HIDE.endSpin = 0;
            HIDE.startFade = 1;
            HIDE.endFade = 3;
            HIDE.startRotation = 0;
            HIDE.endRotation = 1;
            HIDE.startZoom = 0.25f;
            HIDE.endZoom= 1;
        }

        /**
         * The same instance as HIDE.
         */
        static public final ZoomPreset HIDE_DEFAULT = HIDE;
    }

    /**
     * The duration is read from the preset only here, so later changes to preset.durationMs do not
     * reach this animation. The drawable is recycled by update once the animation ends.
     */
    public ZoomTransition (ZoomPreset preset, ImageDrawable drawable) {
        this.preset = preset;
        this.drawable = drawable;
        setDuration(preset.durationMs);
    }

    /**
     * Returns super's result, so the final frame at progress 1 is applied before false is
     * returned.
     */
    @Override
    public boolean update(long time) {
        // Every update made while not running, including after completion, recycles the drawable
        // if still held and calls AnimationClock.stop() again.
        boolean running = super.update(time);
        if (!isRunning()) {
            if (drawable != null) {
                drawable.recycle();
                drawable = null;
            }

            AnimationClock.stop();
        }

        return running;
    }

    @Override
    protected void applyProgress(float progress) {

        // Linear interpolation; with SHOW at progress 0.5, scale is 3 + (1 - 3) * 0.5 = 2.
        scale = preset.startZoom + (preset.endZoom - preset.startZoom) * progress;
        rotation = preset.startRotation + (preset.endRotation - preset.startRotation) * progress;

        // alpha
        float alpha = preset.startAlpha +
                (preset.endAlpha - preset.startAlpha) * progress;
        this.alpha = alpha;

        // This local shadows the scale field; its value becomes pivotScale, the front layer's
        // scale, not the content scale set above.
        float scale = preset.startScale +
                (preset.endScale - preset.startScale) * progress;
        pivotScale = scale;

        float fade =  preset.startFade +
                (preset.endFade - preset.startFade) * progress;
        this.fadeScale = fade;

        // fadeAlpha is taken from the spin fields and fadeScale from the fade fields; drawBack
        // uses them as alpha and scale.
        float fadeAlpha =  preset.startSpin +
                (preset.endSpin - preset.startSpin) * progress;
        this.fadeAlpha = fadeAlpha;

    }

    private ImageDrawable drawable;
    private ZoomPreset preset;
    private float scale;
    private float rotation;
    private float alpha;

    private float pivotScale;

    private float fadeAlpha, fadeScale;

    /**
     * Draws the drawable centered on the pane: translate to the center, scale about it, then draw
     * offset back by half the pane size. When clip is true the pane's matrix is applied first, so
     * the layer follows the content transform. save and restore keep all of these changes from
     * reaching later drawing.
     */
    private void drawLayer (ContentPane contentPane, DrawCanvas canvas, float alpha, float scale, boolean clip) {
        if (drawable != null) {

            canvas.save();

            if (clip) {
                // Concatenated after save(), so restore() below undoes this matrix.
                canvas.concat(contentPane.getMatrix());
            }

            canvas.setAlpha(alpha);

            int cx = contentPane.getWidth() / 2;
            int cy = contentPane.getHeight() / 2;
            canvas.translate(cx, cy);
            canvas.scale(scale, scale, 1);
            drawable.draw(canvas, -cx, -cy);
            canvas.restore();
        }
    }
    /**
     * Drawn only while alpha is above 0, using pivotScale and the pane's matrix.
     */
    public void drawFront(ContentPane contentPane,
                          DrawCanvas canvas) {
        if (alpha > 0) {
            drawLayer(contentPane, canvas, alpha, pivotScale, true);
        }
    }
    /**
     * Scales the canvas by scale about the pane center (for an 800x600 pane, about (400, 300)),
     * then rotates about the canvas origin. Nothing is saved here, so the caller must save and
     * restore around it.
     */
    public void applyTransform (ContentPane contentPane, DrawCanvas canvas) {
        int cx = contentPane.getWidth() / 2;
        int cy = contentPane.getHeight() / 2;
        canvas.translate(cx, cy);
        canvas.scale(scale, scale, 1);
        canvas.translate(-cx, -cy);

        canvas.rotate(rotation);


    }
    /**
     * Drawn only while fadeAlpha is above 0, without the pane's matrix.
     */
    public void drawBack(ContentPane contentPane,
                         DrawCanvas canvas) {
        if (fadeAlpha > 0) {
            drawLayer(contentPane, canvas, fadeAlpha, fadeScale, false);
        }
    }
}

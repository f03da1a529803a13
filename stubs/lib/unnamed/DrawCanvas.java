/*
 * Stand-in for the GL renderer's canvas (a renderer): the same transforms and drawing, done on
 * the platform canvas. The z scale and the rotation's axis are those of a flat view.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayDeque;

public class DrawCanvas {
    private final Canvas canvas;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ArrayDeque<Integer> alphas = new ArrayDeque<Integer>();

    public DrawCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public void save() {
        alphas.push(paint.getAlpha());
        canvas.save();
    }

    public void restore() {
        canvas.restore();
        paint.setAlpha(alphas.pop());
    }

    /**
     * The opacity, 0 to 1, of the bitmaps drawn next; save() and restore() keep it with the matrix.
     */
    public void setAlpha(float alpha) {
        paint.setAlpha(Math.round(alpha * 255));
    }

    public void translate(float x, float y) {
        canvas.translate(x, y);
    }

    public void scale(float x, float y, float z) {
        canvas.scale(x, y);
    }

    public void rotate(float degrees) {
        canvas.rotate(degrees);
    }

    public void concat(Matrix matrix) {
        canvas.concat(matrix);
    }

    public void fill(int color) {
        canvas.drawColor(color);
    }

    public void drawBitmap(Bitmap bitmap, int x, int y) {
        canvas.drawBitmap(bitmap, x, y, paint);
    }
}

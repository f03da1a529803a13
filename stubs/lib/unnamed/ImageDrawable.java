/*
 * Stand-in for the GL renderer's texture (a renderer): a bitmap drawn at its own size.
 */
package unnamed;

import android.graphics.Bitmap;

public class ImageDrawable {
    private Bitmap bitmap;

    public ImageDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void draw(DrawCanvas canvas, int x, int y) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x, y);
        }
    }

    public void recycle() {
        bitmap = null;
    }
}

/*
 * Stand-in for the GL renderer's content node (a renderer): it is laid out by the root, fills
 * its background and has its components (the page view) draw themselves and take the touches.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class ContentPane {
    private final List<ViewerController> components = new ArrayList<ViewerController>();
    private final Matrix matrix = new Matrix();
    private float[] backgroundColor;
    private int width;
    private int height;

    public void layout(int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
        onLayout(true, left, top, right, bottom);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void setBackgroundColor(float[] color) {
        backgroundColor = color;
    }

    public void addComponent(ViewerController component) {
        components.add(component);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void render(DrawCanvas canvas) {
        if (backgroundColor != null) {
            canvas.fill(Color.argb(Math.round(backgroundColor[3] * 255), Math.round(backgroundColor[0] * 255),
                    Math.round(backgroundColor[1] * 255), Math.round(backgroundColor[2] * 255)));
        }
        for (ViewerController component : components) {
            component.render(canvas);
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        for (ViewerController component : components) {
            if (component.onTouch(event)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Holds the reader's layout and gesture state and draws the PageModel's pages onto a DrawCanvas.
 * Touches go through onTouch to a GestureDetector, whose listener changes the zoom, pan, scroll or
 * page and then calls refresh. refresh reports loading to the callback and asks the content root
 * to render, and render reads the same state. The callback must be set before any touch, refresh
 * or film mode change, since these call it unchecked. layout must run before render draws
 * anything, because a zero width skips drawing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

/**
 * The page view: one page fitted to the screen (slide mode) or the pages stacked at screen width
 * (stream mode), a film strip of the page and its neighbours, a double-tap zoom that turning pages
 * keeps while the zoom is locked. Taps go to the callback unless the page takes them.
 */
public class ViewerController {

    public interface ViewerCallback {
        void onTap(int x, int y);

        void showControlsRequest();

        void onLoadingChanged(boolean loading);

        void refreshView();

        void onFilmModeChanged(boolean filmMode);

        void onReady();

        void onViewerInteraction();

        void onViewerIdle();
    }

    /**
     * The pages: offset 0 is the current one, positive offsets lie to its right on screen.
     */
    public interface PageModel {
        Photo getPhoto(int offset);

        int getCount();

        boolean move(int offset);
    }

    /**
     * Film mode draws each page at half size, spaced 1.1 scaled widths apart.
     */
    private static final float FILM_SCALE = 0.5f;

    private final PhotoViewer viewer;
    private final GestureDetector gestureDetector;
    private ViewerCallback callback;
    private PageModel model;
    private ViewMode viewMode = ViewMode.MODE_SLIDE;
    private boolean filmMode;
    private boolean leftToRight = true;
    private boolean zoomLocked;
    private boolean paused;
    private int width;
    private int height;
    private float zoom = 1;
    private float panX;
    private float panY;
    /**
     * Pixels the stream has scrolled into the current page, counted from 0 at its top.
     */
    private int scrollY;
    /**
     * Set when the last scrollBy changed neither the page nor scrollY.
     */
    private boolean scrollBlocked;

    public ViewerController(PhotoViewer viewer) {
        this.viewer = viewer;
        this.gestureDetector = new GestureDetector(viewer, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onDown must return true, or the detector reports no later tap, scroll or fling.
                callback.onViewerInteraction();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Photo photo = model != null ? model.getPhoto(0) : null;
                // A tap in film mode only leaves film mode. Otherwise the page gets the tap first,
                // and the callback receives it only when there is no page or onTapUp returns
                // false.
                if (filmMode) {
                    setFilmMode(false);
                } else if (photo == null || !photo.onTapUp()) {
                    callback.onTap((int) e.getX(), (int) e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isSlideMode() && !filmMode) {
                    // Toggles between 1x and 2x; any zoom above 1 goes back to 1. The pan is reset
                    // so the page starts centred.
                    zoom = zoom > 1 ? 1 : 2;
                    panX = 0;
                    panY = 0;
                    refresh();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!isSlideMode()) {
                    // A finger moving up gives a positive dy, and the flipped sign makes scrollBy
                    // increase scrollY, so the stream moves forward.
                    scrollBy(0, (int) dy * -1);
                } else if (zoom > 1) {
                    // The pan is limited to half the extra size the zoom adds, e.g. width 1000 at
                    // zoom 2 allows panX from -500 to 500.
                    panX = MathUtils.clamp(panX - dx, -width * (zoom - 1) / 2, width * (zoom - 1) / 2);
                    panY = MathUtils.clamp(panY - dy, -height * (zoom - 1) / 2, height * (zoom - 1) / 2);
                }
                refresh();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings turn pages only when unzoomed or in film mode. A leftward fling (negative
                // velocity) goes to offset +1.
                if (isSlideMode() && (zoom == 1 || filmMode)) {
                    return velocityX < 0 ? slideNext() : slidePrevious();
                }
                return false;
            }
        });
    }

    public void setCallback(ViewerCallback callback) {
        this.callback = callback;
    }

    public void setModel(PageModel model) {
        this.model = model;
        refresh();
    }

    /**
     * Only the size is kept; the offsets are not.
     */
    public void layout(int left, int top, int right, int bottom) {
        width = right - left;
        height = bottom - top;
    }

    public boolean isFilmMode() {
        return filmMode;
    }

    public void setFilmMode(boolean filmMode) {
        // The callback and the redraw run only on an actual change.
        if (this.filmMode != filmMode) {
            this.filmMode = filmMode;
            callback.onFilmModeChanged(filmMode);
            refresh();
        }
    }

    public void notifyFirstPage() {
        callback.showControlsRequest();
    }

    public void notifyLastPage() {
        callback.showControlsRequest();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        // Switching modes starts at the current page's top and clears the blocked flag.
        resetScroll();
        refresh();
    }

    public boolean isSlideMode() {
        return viewMode == ViewMode.MODE_SLIDE;
    }

    /**
     * Turns to the page on the right; false when there is none.
     */
    public boolean slideNext() {
        return slide(1);
    }

    public boolean slidePrevious() {
        return slide(-1);
    }

    /**
     * The model decides whether the move is possible, and a refused move leaves zoom and pan as
     * they were. With the zoom locked, the zoom carries over to the new page, while the pan is
     * always recentred.
     */
    private boolean slide(int offset) {
        if (model == null || !model.move(offset)) {
            return false;
        }
        if (!zoomLocked) {
            zoom = 1;
        }
        panX = 0;
        panY = 0;
        refresh();
        return true;
    }

    /**
     * In stream mode, false once a scroll could not move, at either end of the chapter.
     */
    public boolean canScroll() {
        return !isSlideMode() && !scrollBlocked;
    }

    /**
     * Moves the stream; a negative dy moves forward. The current page is the one at the top.
     */
    public void scrollBy(int dx, int dy) {
        if (model == null || isSlideMode()) {
            return;
        }
        int before = scrollY;
        int moves = 0;
        // For example, with 800-pixel pages and a 400-pixel screen, scrollY 700 and dy -200 give
        // 900. The first loop then moves one page on and subtracts the old page's height (now
        // offset -1), leaving 100 with moves at 1.
        scrollY -= dy;
        // Moves forward while the top page has scrolled fully out and a next page exists.
        while (scrollY >= pageHeight(0) && model.getPhoto(1) != null && model.move(1)) {
            scrollY -= pageHeight(-1);
            moves++;
        }
        // Moves back while scrolled above the current top, adding the previous page's height,
        // which is now offset 0.
        while (scrollY < 0 && model.move(-1)) {
            scrollY += pageHeight(0);
            moves--;
        }
        // On the first page, scrollY stops at 0.
        scrollY = Math.max(0, scrollY);
        if (model.getPhoto(1) == null) {
            // On the last page, the stream stops when the page's bottom meets the screen's bottom,
            // or at 0 if the page is shorter than the screen.
            scrollY = Math.min(scrollY, Math.max(0, pageHeight(0) - height));
        }
        // Blocked only when nothing changed, as when pushing past either end; any movement clears
        // it.
        scrollBlocked = moves == 0 && scrollY == before;
    }

    private int pageHeight(int offset) {
        Photo photo = model.getPhoto(offset);
        Bitmap bitmap = photo != null ? photo.getBitmap() : null;
        // The page's bitmap is scaled to the view width, e.g. 600x1200 at width 300 gives 600. A
        // page without a bitmap counts as one screen high. Integer division truncates.
        return bitmap != null ? bitmap.getHeight() * width / bitmap.getWidth() : height;
    }

    public void refresh() {
        Photo photo = model != null ? model.getPhoto(0) : null;
        // Loading means a current page exists but has no bitmap yet; having no page at all is not
        // loading.
        callback.onLoadingChanged(photo != null && photo.getBitmap() == null);
        viewer.getContentRoot().requestRender();
    }

    public void pause() {
        // While paused, onTouch ignores every touch.
        paused = true;
        callback.onViewerIdle();
    }

    public void resume() {
        paused = false;
        callback.refreshView();
    }

    public void reset() {
        // Leaves film mode, which may call the callback, and recentres the page. The zoom is kept
        // only when locked, and the scroll is not touched.
        setFilmMode(false);
        if (!zoomLocked) {
            zoom = 1;
        }
        panX = 0;
        panY = 0;
    }

    public void resetScroll() {
        scrollY = 0;
        scrollBlocked = false;
    }

    public void setLeftToRight(boolean leftToRight) {
        this.leftToRight = leftToRight;
        refresh();
    }

    public void setZoomLocked(boolean zoomLocked) {
        // Takes effect at the next page turn or reset; the current zoom stays.
        this.zoomLocked = zoomLocked;
    }

    public boolean onTouch(MotionEvent event) {
        if (paused) {
            return false;
        }
        return gestureDetector.onTouchEvent(event);
    }

    public void render(DrawCanvas canvas) {
        if (model == null || width == 0) {
            return;
        }
        if (!isSlideMode()) {
            int top = -scrollY;
            // Draws pages downward from the current one, starting scrollY pixels above the top,
            // until the screen is full or the pages run out.
            for (int offset = 0; top < height && model.getPhoto(offset) != null; offset++) {
                drawPage(canvas, model.getPhoto(offset), 0, top, width, pageHeight(offset), 1);
                top += pageHeight(offset);
            }
        } else if (filmMode) {
            // The strip runs left to right on screen whatever the reading direction.
            for (int offset = -1; offset <= 1; offset++) {
                // Draws the previous, current and next pages, 0.55 view widths apart, e.g. at
                // width 1000 their boxes start at -550, 0 and 550.
                drawPage(canvas, model.getPhoto(offset), offset * width * FILM_SCALE * 1.1f, 0, width, height, FILM_SCALE);
            }
        } else {
            // Slide mode draws the current page at the double-tap zoom, shifted by the pan.
            drawPage(canvas, model.getPhoto(0), panX, panY, width, height, zoom);
        }
    }

    /**
     * Draws the page fitted into the box, scaled about the box centre and moved by x, y.
     */
    private void drawPage(DrawCanvas canvas, Photo photo, float x, float y, int boxWidth, int boxHeight, float scale) {
        Bitmap bitmap = photo != null ? photo.getBitmap() : null;
        if (bitmap == null) {
            return;
        }
        // The smaller of the two ratios makes the whole bitmap fit, then scale is applied. For
        // example, a 500x1000 bitmap in a 1000x1000 box fits at 1.0, and at scale 0.5 it is drawn
        // at 250x500.
        float fit = Math.min((float) boxWidth / bitmap.getWidth(), (float) boxHeight / bitmap.getHeight()) * scale;
        // save and restore keep this page's transform from carrying over to the next draw.
        canvas.save();
        // Centres the scaled bitmap in the box, then adds the x, y shift.
        canvas.translate(x + (boxWidth - bitmap.getWidth() * fit) / 2, y + (boxHeight - bitmap.getHeight() * fit) / 2);
        canvas.scale(fit, fit, 1);
        new ImageDrawable(bitmap).draw(canvas, 0, 0);
        canvas.restore();
    }
}

/*
 * PhotoPager owns each Photo and submits its loaders to ImageJobRunner; each loader runs on a pool
 * thread and takes the file path from item. loadBitmap also records the full image size in
 * imageWidth and imageHeight, which stay 0 until a load has read the file's bounds. id comes from
 * nextId, a counter shared by every photo.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A page as the reader shows it: the image of its PhotoItem's file, loaded through ImageJobRunner's
 * jobs. A loader yields null while the file is not downloaded yet.
 */
public class Photo {
    /**
     * incrementAndGet keeps ids unique even across threads; the first id is 1.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    private final PhotoItem item;
    private final int id;
    private Bitmap bitmap;
    private int imageWidth;
    private int imageHeight;

    public Photo(PhotoItem item, int id) {
        this.item = item;
        this.id = id;
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }

    public PhotoItem getItem() {
        return item;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Decodes the page file, halved until it is no more than twice displayWidth wide; the aspect
     * ratio is always kept.
     */
    public ImageJobRunner.Loader<Bitmap> loadBitmap(final int displayWidth, boolean keepAspectRatio) {
        return new ImageJobRunner.Loader<Bitmap>() {
            @Override
            public Bitmap load(ImageJobRunner.Request request) {
                // Checked on every load, so a page still downloading yields null and is loaded
                // again by PhotoPager once its download completes.
                if (item.getFile() == null || !new File(item.getFile()).isFile()) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the size; a file that cannot be decoded leaves
                // outWidth not above 0, and the loader yields null.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.getFile(), options);
                if (options.outWidth <= 0) {
                    return null;
                }
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                options.inJustDecodeBounds = false;
                // Example: a 3000-pixel page on a 1000-pixel screen gives 3000/1000 = 3, floored
                // to 2, so it decodes 1500 wide. A page narrower than the screen gives 0, raised
                // to 1. The guards keep a displayWidth of 0 from dividing by zero.
                options.inSampleSize = Math.max(1, MathUtils.floorPowerOfTwo(Math.max(1, imageWidth / Math.max(1, displayWidth))));
                return BitmapFactory.decodeFile(item.getFile(), options);
            }
        };
    }

    public ImageJobRunner.Loader<BitmapRegionDecoder> openRegionDecoder(boolean highResolution) {
        return new ImageJobRunner.Loader<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder load(ImageJobRunner.Request request) {
                try {
                    // Opens the whole file for tiled decoding; an IOException yields null rather
                    // than an exception.
                    return BitmapRegionDecoder.newInstance(item.getFile(), false);
                } catch (IOException e) {
                    return null;
                }
            }
        };
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * True when the page itself takes the tap; a manga page leaves it to the viewer.
     */
    public boolean onTapUp() {
        return false;
    }

    public int getPreferredIndex() {
        return item.getIndex();
    }

    @Override
    public String toString() {
        return "Photo " + id + " page " + item.getIndex();
    }
}

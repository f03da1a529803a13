package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    static Logger logger = LoggerFactory.getLogger();

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param actualWidth Actual width of the bitmap
     * @param actualHeight Actual height of the bitmap
     * @param desiredMaxLength Desired size of the maximum length
     */
    public static int calculateSampleSize(
            int actualWidth, int actualHeight, int desiredMaxLength) {
        // Figure out how much to scale down by
        int inSampleSize = Math.max(actualWidth / desiredMaxLength, actualHeight / desiredMaxLength);

        // We want the largest power of two that is smaller than the desired
        // value to ensure we don't scale above and beyond the desired max
        // height/width
        if (inSampleSize <= 1) {
            inSampleSize = 1;
        } else if (inSampleSize <= 8) {
            inSampleSize = MathUtils.floorPowerOfTwo(inSampleSize);
        } else {
            // Multiples of 8 are more efficient than powers of 2 for large values
            inSampleSize = (inSampleSize / 8) * 8;
        }
        return inSampleSize;
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param scale the scaling factor
     */
    public static int floorSampleSize(float scale) {
        // Figure out how much to scale down by
        int sampleSize = (int) Math.floor(1.0f / scale);

        // We want the largest power of two that is smaller than the desired
        // value to ensure we don't scale above and beyond the desired max
        // height/width
        if (sampleSize <= 1) {
            sampleSize = 1;
        } else if (sampleSize <= 8) {
            sampleSize = MathUtils.floorPowerOfTwo(sampleSize);
        } else {
            // Multiples of 8 are more efficient than powers of 2 for large values
            sampleSize = (sampleSize / 8) * 8;
        }
        return sampleSize;
    }

    /**
     * Returns the smallest power-of-two divisor for use in downscaling a bitmap
     * that scales at least as far down as the given factor.
     *
     * @param scale the sampling/scaling factor
     */
    public static int ceilSampleSize(float scale) {
        MathUtils.checkArgument(scale > 0);

        // Figure out how much to scale down by
        int sampleSize = Math.max(1, (int) Math.ceil(1.0f / scale));

        // Round up to the next power of two
        if (sampleSize <= 8) {
            sampleSize = MathUtils.ceilPowerOfTwo(sampleSize);
        } else {
            // Multiples of 8 are more efficient than powers of 2 for large values
            sampleSize = ((sampleSize + 7) / 8) * 8;
        }
        return sampleSize;
    }

    /**
     * Returns a scaled version of the source bitmap with respect of its
     * aspect ratio. If the scaled size equals the source size, simply
     * returns the source bitmap.
     *
     * @param input the source bitmap
     * @param scale the scaling factor
     * @param recycle whether to recycle the input bitmap or not. If the return
     *        value is the same as the input value, this parameter is ignored and
     *        the bitmap won't be recycled.
     */
    public static Bitmap scaleBitmap(
            Bitmap input, float scale, boolean recycle) {
        // These are target sizes, rounded. Example: 1000x750 at 0.5 gives 500x375. A side that
        // rounds to 0 makes createBitmap throw.
        int scaledWidth = Math.round(input.getWidth() * scale);
        int scaledHeight = Math.round(input.getHeight() * scale);

        // Returning the input means recycle is ignored and the caller keeps ownership.
        if (scaledWidth == input.getWidth() && scaledHeight == input.getHeight()) {
            return input;
        }

        Bitmap target = Bitmap.createBitmap(scaledWidth, scaledHeight,
                getConfigOrDefault(input));
        Canvas canvas = new Canvas(target);
        canvas.scale(scale, scale);
        canvas.drawBitmap(input, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) input.recycle();
        return target;
    }

    private static Bitmap.Config getConfigOrDefault(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            // getConfig() is null for some formats. The RGB_565 fallback has no alpha channel.
            config = Bitmap.Config.RGB_565;
        }
        return config;
    }

    /**
     * Returns a resized bitmap, with respect to its aspect ratio and guarantee the
     * output bitmap will be no larger than the specific max length.
     *
     * @param input the source bitmap
     * @param maxLength the longest allowed length of either side
     * @param recycle whether to recycle the input bitmap when a scaled copy is returned
     */
    public static Bitmap scaleDownToFit(
            Bitmap input, int maxLength, boolean recycle) {
        // Takes the smaller ratio so the longer side fits. Example: 2000x1000 with max 500 gives
        // min(0.25, 0.5) = 0.25, which is 500x250. It never upscales.
        float scale = Math.min(
                (float) maxLength / input.getWidth(),
                (float) maxLength / input.getHeight());
        if (scale >= 1f) return input;
        return scaleBitmap(input, scale, recycle);
    }

    /**
     * Returns a square bitmap scaled and cropped about the center point.
     *
     * @param input the source bitmap
     * @param length the side length of the square
     * @param recycle whether to recycle the input bitmap when a new bitmap is returned
     */
    public static Bitmap cropToSquare(Bitmap input, int length, boolean recycle) {
        int width = input.getWidth();
        int height = input.getHeight();
        if (width == length && height == length) return input;
        // Scales the shorter side to length, then centres the overflow. Example: 400x300 to 100
        // gives a scale of 0.333 and 133x100, shifted by (100 - 133) / 2 = -16.5 to crop both
        // sides equally.
        float scale = (float) length / Math.min(width, height);
        Bitmap target = Bitmap.createBitmap(length, length, getConfigOrDefault(input));
        int scaledWidth = Math.round(input.getWidth() * scale);
        int scaledHeight = Math.round(input.getHeight() * scale);
        Canvas canvas = new Canvas(target);
        canvas.translate((length - scaledWidth) / 2f, (length - scaledHeight) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(input, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if (recycle) input.recycle();
        return target;
    }

    /**
     * Compresses a bitmap into a JPEG byte array with quality 90.
    */
    public static byte[] compressToJpeg(Bitmap bitmap) {
        return compressToJpegWithQuality(bitmap, 90);
    }

    /**
     * Compresses a bitmap into a JPEG byte array.
     */
    public static byte[] compressToJpegWithQuality(Bitmap bitmap, int quality) {
        // 64 KiB initial capacity. The buffer grows if the JPEG is larger.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(64*1024);
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        return outputStream.toByteArray();
    }
}

/*
 * Fills a photo-viewer page with a banner ad instead of a regular image. The ad background is
 * decoded once into a static field shared by all instances, and it supplies the page's reported
 * width and height. loadBitmap refreshes the chosen banner, then returns a loader that retries
 * briefly if no banner is available. The loader decodes the banner bytes and draws them centred on
 * a copy of the background. The region-decoder loader yields null. A tap opens the banner
 * currently held.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;

import com.zalsavel.mangarock.android.shaolin.R;

public class PhotoViewerAd extends Photo {

    private Activity activity;
    private final String logTag = "PhotoviewerAdPhoto";
    private BannerAdManager.BannerAd adData;
    Logger log = LoggerFactory.getLogger();
    /**
     * Static, so the first instance decodes it and later instances reuse the same bitmap.
     */
    private static Bitmap adBackground = null;

    public PhotoViewerAd(Activity activity, PhotoItem item) {
        super(item, nextId());

        this.activity = activity;

        if (adBackground == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // ARGB_8888 with inScaled false keeps the bitmap at its native pixel size, with no
            // density scaling.
            options.inScaled = false;
            adBackground = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ad_background1, options);
        }
    }

    private Bitmap composeAdBitmap(Bitmap adImage) {
        log.debug(logTag, "ad image " + adImage.getWidth() + " " + adImage.getHeight());
        log.debug(logTag, "ad image " + adBackground.getWidth() + " " + adBackground.getHeight());
        // The result is exactly the background's size, whatever the ad's size.
        Bitmap resultImage = Bitmap.createBitmap(adBackground.getWidth(), adBackground.getHeight(), Bitmap.Config.ARGB_8888);
        resultImage.eraseColor(0);
        Canvas adImageCanvas = new Canvas(resultImage);
        // Fills the page colour first, so transparent parts of the background show
        // photo_background.
        adImageCanvas.drawColor(activity.getResources().getColor(R.color.photo_background));
        adImageCanvas.drawBitmap(adBackground, 0, 0, null);
        // The ad is centred, then raised 40 px. A 600x800 background and a 400x300 ad give x = 100
        // and y = 250 - 40 = 210. An ad larger than the background gets negative offsets and is
        // clipped.
        adImageCanvas.drawBitmap(adImage, (adBackground.getWidth() - adImage.getWidth()) / 2, (adBackground.getHeight() - adImage.getHeight()) / 2 - 40, null );

        return resultImage;
    }

    /**
     * The first call always assigns adData, even if no banner is available. With forceUpdate, a
     * held ad is replaced only by a non-null pick, so a held ad is never lost.
     */
    private void requestAd(boolean forceUpdate) {
        boolean requested = false;

        if (adData == null) {
            adData = BannerAdManager.pickRandomBanner();
            requested = true;
        }

        if (forceUpdate && !requested) {
            BannerAdManager.BannerAd newAd = BannerAdManager.pickRandomBanner();

            if (newAd != null) {
                adData = newAd;
            }
        }
    }

    public ImageJobRunner.Loader<Bitmap> loadBitmap(int displayWidth) {
        // Picks a new banner on each load request, before the loader runs.
        requestAd(true);

        ImageJobRunner.Loader<Bitmap> loader = new ImageJobRunner.Loader<Bitmap>() {
            @Override
            public Bitmap load(ImageJobRunner.Request request) {
                Bitmap adImage = null;
                int retryCount = 0;

                // Makes at most 3 retries 500 ms apart, about 1.5 s in all. After that the loader
                // returns null if there is still no banner.
                while (adData == null && retryCount < 3) {
                    try {
                        log.info(logTag, "Requesting ads...");
                        // 0.5 sec
                        long delayMillis = 500;
                        Thread.sleep(delayMillis);
                        requestAd(true);

                        retryCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // The load was cancelled: the flag is kept and no more retries are made.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                if (adData != null) {
                    // The ad's raw bytes are decoded in full from offset 0.
                    Bitmap rawImage = BitmapFactory.decodeByteArray(adData.imageBytes, 0, adData.imageBytes.length);
                    adImage = composeAdBitmap(rawImage);
                }

                return adImage;
            }
        };

        return loader;
    }

    @Override
    public ImageJobRunner.Loader<Bitmap> loadBitmap(int displayWidth, boolean keepAspectRatio) {
        // keepAspectRatio is ignored, and both overloads share one path.
        return loadBitmap(displayWidth);
    }

    public ImageJobRunner.Loader<BitmapRegionDecoder> createRegionDecoder() {
        // Picks a banner only if none is held yet.
        requestAd(false);

        ImageJobRunner.Loader<BitmapRegionDecoder> loader = new ImageJobRunner.Loader<BitmapRegionDecoder>() {
            @Override
            public BitmapRegionDecoder load(ImageJobRunner.Request request)
            {
                // This loader always yields null.
                return null;
            }
        };

        return loader;
    }

    @Override
    public ImageJobRunner.Loader<BitmapRegionDecoder> openRegionDecoder(boolean highResolution) {
        return createRegionDecoder();
    }

    @Override
    public int getImageWidth() {
        // The page size is the background's, not the ad image's.
        return adBackground.getWidth();
    }

    @Override
    public int getImageHeight() {
        return adBackground.getHeight();
    }

    @Override
    public boolean onTapUp() {
        log.debug(logTag, "onTapUp");

        if (adData != null) {
            adData.open(activity);
        }

        // Reports the tap as handled even when no ad is held.
        return true;
    }

    @Override
    public int getPreferredIndex() {
        return 0;
    }
}

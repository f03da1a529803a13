/*
 * Keeps an in-memory pool of banner ads fetched from an ad SDK and refreshes it every five
 * minutes. init sets up the SDK once, runs a first fetch and posts a delayed message. The handler
 * then fetches again and reposts itself, so the cycle keeps going without further calls. Each
 * fetch stores the response, downloads the "banner_large" image of any banner not yet held (keyed
 * by that URL) and drops held banners the response no longer lists. pickRandomBanner returns one
 * held banner at random, and only after a successful response has been stored.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BannerAdManager {
    static Logger logger = LoggerFactory.getLogger();
    /**
     * Each message fetches again and schedules the next message 5*60*1000 = 300000 ms later, using
     * the same what value as init, so one post from init starts a repeating five-minute refresh.
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            fetchBanners();
            sendEmptyMessageDelayed(refreshWhat, 5*60*1000);
        }
    };
    /**
     * Most recent response whose "success" was true; getBannerArray reads from it and isLoaded
     * tests it for null. A failed response leaves the previous one in place.
     */
    private static JSONObject lastResponse;

    private static Random random = new Random();
    private static String tag = "PhotoviewerAd";

    /**
     * Guarded by loaded, so repeat calls neither initialize the SDK again nor start a second
     * refresh chain, which would double the fetch rate.
     */
    public static void init (Context context) {
        if (!loaded) {

            AdSdk.initialize(context,
                    "YOUR_AD_APP_ID",
                    "YOUR_AD_APP_SECRET",
                    16);
            loaded = true;
            fetchBanners();
            handler.sendEmptyMessageDelayed(refreshWhat, 5*60*1000);
        }

    }

    /**
     * Copies the stream into memory 1024 bytes at a time until read returns -1; the stream is not
     * closed here.
     */
    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int readedBytes = 0;
        while ((readedBytes = in.read(buf)) != -1) {
            bos.write(buf, 0, readedBytes);
        }
        return bos.toByteArray();
    }

    /**
     * Results arrive in the listener and nothing is returned. Only URLs not already keys in
     * banners are downloaded, so an image kept across refreshes is fetched once. A JSONException
     * or MalformedURLException (for example a banner missing one of the four keys BannerAd needs)
     * ends processing of that response: banners added so far stay, and the pruning step is
     * skipped.
     */
    static public void fetchBanners() {
        AdSdk.requestAds(new AdSdk.AdListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        lastResponse = response;
                        // Read back from the response just stored; null when it has no "data"
                        // array, which the loop condition treats as zero banners.
                        JSONArray data = getBannerArray();
                        HttpService connection = new HttpService();
                        // Every URL listed in this response, whether or not its download succeeds;
                        // used below to prune banners.
                        List<String> okBannerUrls = new ArrayList<String>();

                        // A response without a data array has no banners.
                        for (int i = 0; data != null && i < data.length(); i++) {

                            JSONObject bannerJson = data.getJSONObject(i);
                            final String imageUrl = bannerJson.getString("banner_large");
                            okBannerUrls.add(imageUrl);

                            if (!banners.containsKey(imageUrl)) {
                                URL url = new URL(imageUrl);
                                HttpURLConnection conn = connection.connect(url, HttpMethod.GET, null);

                                try {
                                    // Only an HTTP 200 stores a banner. Any other status, or an
                                    // IOException, leaves the URL absent, so the next refresh
                                    // tries it again.
                                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        BannerAd aBanner = new BannerAd(bannerJson);
                                        InputStream in = conn.getInputStream();
                                        aBanner.imageBytes = readStream(in);
                                        banners.put(imageUrl, aBanner);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Releases the connection and its input stream.
                                    conn.disconnect();
                                }
                            }
                        }

                        // remove banners no longer in the response
                        Iterator<String> urls = banners.keySet().iterator();
                        // Removing through the iterator avoids a ConcurrentModificationException.
                        // Example: held {A, B}, response lists B and C, so C is downloaded in the
                        // loop above and A is removed here.
                        while (urls.hasNext())
                            if (!okBannerUrls.contains(urls.next()))
                                urls.remove();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns null when no response is stored or it lacks a "data" array; the JSONException is
     * swallowed, so callers only check for null.
     */
    private static JSONArray getBannerArray() {
        JSONArray data = null;

        if (lastResponse != null) {
            try {
                data = lastResponse.getJSONArray("data");
            } catch (JSONException e) {
            }
        }
        return data;
    }

    /**
     * True once any successful response is stored, even one with no banners or only failed
     * downloads; pickRandomBanner also checks the map size for that reason.
     */
    public static boolean isLoaded() {
        return lastResponse != null;
    }

    static private boolean loaded = false;
    /**
     * Keyed by image URL; each value carries its downloaded image bytes.
     */
    static private Map<String, BannerAd> banners = new HashMap<String, BannerAd>();

    /**
     * Built from one entry of the response's data array; the constructor throws if any of its four
     * keys is missing. imageBytes is filled afterwards by fetchBanners.
     */
    public static class BannerAd {
        public BannerAd (JSONObject aBanner) throws JSONException {
            imageUrl = aBanner.getString("banner_large");
            backUrl = aBanner.getString("back_url");
            clickUrl = aBanner.getString("click_url");
            showCallbackUrl = aBanner.getString("show_cb_url");
        }

        public byte[] imageBytes;
        public String imageUrl;
        public String backUrl;
        public String clickUrl;
        public String showCallbackUrl;

        public void open (Activity context) {
            AdSdk.openUrl(context, backUrl, clickUrl);
        }
    }

    /**
     * Copies the keys into an array so one can be picked by index; for example, 3 keys give
     * nextInt(3) in 0..2. Returns null before a successful response or when no banner is held.
     */
    public static BannerAd pickRandomBanner() {
        BannerAd aBanner = null;
        if (isLoaded() && banners.size() != 0) {
            String[] keys = new String[banners.size()];
            keys = banners.keySet().toArray(keys);
            String key = keys[random.nextInt(keys.length)];
            aBanner = banners.get(key);
        }
        return aBanner;
    }

    /**
     * Message what value shared by init and the handler for the refresh message.
     */
    static private int refreshWhat = 1;
}

package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalsavel.mangarock.android.shaolin.App;

/**
 * The device's network connection as the app checks it before going online.
 */
public class NetworkChecker {

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * Gives 1 when a network of an allowed kind (Wi-Fi, mobile) is connected, else 0.
     */
    public static int getNetworkState(boolean allowWifi, boolean allowMobile) {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
        return (wifi ? allowWifi : allowMobile) ? 1 : 0;
    }
}

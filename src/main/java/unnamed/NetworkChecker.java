/*
 * getConnectionState checks in a fixed order, so when several rules fail the first one wins: no
 * connection, then the Wi-Fi-only setting, then roaming. It reads the active network through the
 * context held by App. getPreferredProxy works on its own, asking the default ProxySelector and
 * returning the first HTTP proxy that has a socket address, as an Apache HttpHost.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalsavel.mangarock.android.shaolin.App;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.http.HttpHost;

/**
 * Tells whether the network can be used now. The state codes follow the platform download
 * manager's: 1 usable, 2 no connection, 5 roaming not allowed, 6 network type not allowed.
 */
public class NetworkChecker {
    private static final int NETWORK_OK = 1;
    private static final int NETWORK_NO_CONNECTION = 2;
    private static final int NETWORK_CANNOT_USE_ROAMING = 5;
    private static final int NETWORK_TYPE_DISALLOWED = 6;

    /**
     * With honourWifiOnly, the user's "download with Wi-Fi only" setting makes any other network
     * type unusable.
     */
    public static int getConnectionState(boolean honourWifiOnly, boolean allowRoaming) {
        NetworkInfo info = getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network; a network that is still connecting
        // also counts as no connection.
        if (info == null || !info.isConnected()) {
            return NETWORK_NO_CONNECTION;
        }
        // Example: Wi-Fi-only set, on mobile data while roaming and with roaming disallowed, gives
        // 6 rather than 5, because this test comes first.
        if (honourWifiOnly && AppPreferences.isDownloadWithWifiOnly()
            && info.getType() != ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_DISALLOWED;
        }
        if (!allowRoaming && info.isRoaming()) {
            return NETWORK_CANNOT_USE_ROAMING;
        }
        return NETWORK_OK;
    }

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager =
            (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * The HTTP proxy to reach url through, or null to connect directly.
     */
    public static HttpHost getPreferredProxy(Context context, String url) {
        // URI.create throws IllegalArgumentException for a malformed url; SOCKS and direct entries
        // are passed over.
        for (Proxy proxy : ProxySelector.getDefault().select(URI.create(url))) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                return new HttpHost(address.getHostName(), address.getPort());
            }
        }
        return null;
    }
}

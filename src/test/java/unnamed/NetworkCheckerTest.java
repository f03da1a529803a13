/*
 * Sets the active network through Robolectric's ConnectivityManager shadow and checks how
 * NetworkChecker.getConnectionState answers on mobile data and on wifi, with the wifi-only
 * download preference off and on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalsavel.mangarock.android.shaolin.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkCheckerTest {

    /**
     * Replaces the active network with a connected network of the given type.
     */
    private void connect(int type) {
        ConnectivityManager manager =
            (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiOnlySettingKeepsDownloadsOffMobileData() {
        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, NetworkChecker.getConnectionState(true, true));

        AppPreferences.setDownloadWithWifiOnly(true);
        // With wifi-only on and mobile data active, a first argument of true no longer gives 1,
        // while false still does. So the first argument decides whether the preference applies.
        assertNotEquals(1, NetworkChecker.getConnectionState(true, true));
        assertEquals(1, NetworkChecker.getConnectionState(false, true));

        connect(ConnectivityManager.TYPE_WIFI);
        // On wifi the preference does not matter.
        assertEquals(1, NetworkChecker.getConnectionState(true, true));
    }
}

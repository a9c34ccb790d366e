/*
 * MainApplication on a device that is online, for the console and the tests that reach the cloud
 * stand-in: Robolectric's active network has no capabilities of its own, so it gets
 * NET_CAPABILITY_INTERNET (and Wi-Fi) before the app starts.
 */
package console;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.evdavel.oabd.oabd.MainApplication;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

public class OnlineApplication extends MainApplication {

    @Override
    public void onCreate() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ConsoleSession.bindLocalServices(this);
        super.onCreate();
    }
}

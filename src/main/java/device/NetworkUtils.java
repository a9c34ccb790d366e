/*
 * Device facts that decide whether a large download may run: whether the active network is Wi-Fi
 * and how many bytes are free in the app's files folder.
 */
package device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isOnWifi(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static long getFreeSpace(@NonNull Context context) {
        return context.getFilesDir().getUsableSpace();
    }
}

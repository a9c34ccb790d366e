/*
 * The device's VPN for the console and tests: Robolectric leaves VpnService.Builder on
 * platform services it does not have, and its address strings on Android's own InetAddress
 * parser (the JVM's takes them here). An app the VPN lets through or leaves out is checked with
 * the package manager, and establish() gives a tun descriptor (one end of a pipe) once the app
 * holds the VPN consent (null before, as Android answers), keeping the apps that VPN leaves out.
 */
package console;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The apps the last established VPN leaves out. */
    private static volatile List<String> leftOut = new ArrayList<>();

    @RealObject
    private VpnService.Builder real;

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        List<String> out = ReflectionHelpers.getField(ReflectionHelpers.getField(real, "mConfig"), "disallowedApplications");
        leftOut = out == null ? new ArrayList<>() : new ArrayList<>(out);
        return ParcelFileDescriptor.createPipe()[0];
    }

    /** Whether the last established VPN leaves the app's traffic out (it then goes around the tunnel). */
    public static boolean leavesOut(String packageName) {
        return leftOut.contains(packageName);
    }
}

/*
 * Registers for network availability on behalf of a ZenlaVexChecker. Three seconds after a
 * network becomes available, it makes the checker requeue the alerts parked for lack of
 * connectivity.
 */
package telsafen;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.AppContext;
import reporting.ErrorReporter2;

public class NetworkChangeListener extends ConnectivityManager.NetworkCallback {
    public final ZenlaVexChecker owner;

    public NetworkChangeListener(@NonNull AppContext context, @NonNull ZenlaVexChecker owner) {
        this.owner = owner;
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        ConnectivityManager connectivityManager = context.getConnectivityManager();
        // Registration failures are reported, not thrown, so the checker is still built, only
        // without automatic flushing.
        try {
            connectivityManager.registerNetworkCallback(networkRequestBuilder.build(), this);
        } catch (IllegalArgumentException | SecurityException e) {
            ErrorReporter2.getInstance().report(e);
        }
    }

    public static void register(@NonNull AppContext context, @NonNull ZenlaVexChecker owner) {
        new NetworkChangeListener(context, owner);
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        // The Thread object serves only as a Runnable. Handler runs its run method on the looper
        // of the thread that calls onAvailable, and no new thread is started.
        new Handler().postDelayed(new Thread() {
            @Override
            public void run() {
                owner.flushPendingAlerts();
            }
        }, 3000L);
    }
}

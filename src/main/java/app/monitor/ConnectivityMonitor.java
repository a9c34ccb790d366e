/*
 * Reports connectivity changes as LMB_GLOBAL_CONN_CHANGE events from two sources: a broadcast
 * receiver for Wi-Fi state changes, tagged INTEGER_TYPE 1, and a network callback for networks
 * becoming available or lost, tagged INTEGER_TYPE 0. register must run first. It loads the
 * preferences used to suppress repeats and obtains the ConnectivityManager. It then dispatches an
 * initial snapshot from a background thread and registers both sources. Both sources go through
 * sendIfChanged, which remembers the last status per source key, and both update the static
 * connectionState and lastChange fields.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import reporting.ErrorReporter2;
import logging.TaggedLogger;
import startup.AppInitializer;
import time.ElapsedTimestamp;
import usage.UsageStore;

import java.util.Collections;
import java.util.HashSet;

public class ConnectivityMonitor extends AbstractNotificationListener {
    /**
     * Written by register and by every handled change from either source; getElapsedSinceChange
     * reads it.
     */
    public static volatile ElapsedTimestamp lastChange;
    /**
     * Holds which source reported last (1 for the Wi-Fi receiver, 0 for the network callback or
     * register), not whether the device is connected.
     */
    public static volatile int connectionState;

    public static ConnectivityMonitor instance;

    public final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();
    public final TaggedLogger logger = TaggedLogger.getInstance();

    public WifiStateReceiver wifiReceiver;

    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Null until register; while null, sendIfChanged dispatches every event without
     * de-duplication.
     */
    public SharedPreferences prefs;

    public ConnectivityMonitor() {
        // The listener handles only LMB_GLOBAL_CONN_CHANGE.
        super(new HashSet<EventType>(Collections.singletonList(EventType.LMB_GLOBAL_CONN_CHANGE)));
        setEnabledForced();
    }

    public class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes sure app initialization has run before the event is built, since a broadcast
            // can be delivered independently of the rest of the flow.
            AppInitializer.ensureInitialized(context);
            String action = intent.getAction();
            // Only the Wi-Fi state action is acted on; any other action reaching this receiver is
            // ignored.
            if ("android.net.wifi.WIFI_STATE_CHANGED".equals(action)) {
                // A missing extra falls back to WIFI_STATE_UNKNOWN, which is still reported like
                // any other status.
                final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                final AppEvent appEvent = (new AppEvent(EventType.LMB_GLOBAL_CONN_CHANGE, null))
                        .put(EventField.INTEGER_TYPE, 1)
                        .put(EventField.INTEGER_STATUS, state);
                // The action string doubles as the preference key, so Wi-Fi statuses are
                // de-duplicated separately from the network callback's "CONNECTION_TYPE_NETWORK"
                // key.
                sendIfChanged(appEvent, action, state);
                // State and timestamp are updated even when sendIfChanged suppressed the event as
                // a repeat.
                setState(1);
                setLastChange(new ElapsedTimestamp(SystemClock.elapsedRealtime()));
            }
        }
    }

    public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
        /**
         * -1 means no callback has fired yet. On the first onAvailable, lastState is only set to
         * 1. On any later onAvailable, even one without an onLost in between, onReconnected is
         * called first. Example: available → no call, lost → 0, available → onReconnected.
         */
        public int lastState = -1;
        public final UsageStore reporter;

        public ConnectivityCallback(AppContext context) {
            reporter = UsageStore.getInstance(context);
        }

        /**
         * Every network-callback report shares one preference key, so with several networks only a
         * change of the 0/1 status is dispatched.
         */
        public final void reportState(final int state) {
            final AppEvent appEvent = (new AppEvent(EventType.LMB_GLOBAL_CONN_CHANGE, null))
                    .put(EventField.INTEGER_TYPE, 0)
                    .put(EventField.INTEGER_STATUS, state);
            sendIfChanged(appEvent, "CONNECTION_TYPE_NETWORK", state);
            setState(0);
            setLastChange(new ElapsedTimestamp(SystemClock.elapsedRealtime()));
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            reportState(1);
            if (lastState != -1) {
                reporter.onReconnected();
            }
            lastState = 1;
        }

        @Override
        public void onLost(@NonNull Network network) {
            reportState(0);
            lastState = 0;
        }
    }

    public static void setState(final int state) {
        connectionState = state;
    }

    public static void setLastChange(final ElapsedTimestamp timestamp) {
        lastChange = timestamp;
    }

    @NonNull
    public static synchronized ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }
        return instance;
    }

    /**
     * The stored default of -1 differs from every status sent here, so the first report for a key
     * always goes out. Example: stored 1, onLost passes 0 → dispatched and 0 stored; a second
     * onLost with 0 → skipped. Because the value is persisted, a status equal to the one saved
     * before a restart is not re-sent.
     */
    public final void sendIfChanged(final AppEvent event, final String wifiKey, final int state) {
        if (prefs == null) {
            dispatch(event);
        } else {
            final int lastState = prefs.getInt(wifiKey, -1);
            if (state != lastState) {
                dispatch(event);
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, so the next comparison already sees the new value.
                prefs.edit().putInt(wifiKey, state).apply();
            }
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public long getElapsedSinceChange() {
        return lastChange.getMillis();
    }

    /**
     * Depends on connectivityManager being set by register. It counts a connecting network as
     * connected and returns false when there is no active network.
     */
    public boolean isConnected() {
        final NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        return (activeInfo != null &&
                activeInfo.isConnectedOrConnecting());
    }

    public final void registerCallback(AppContext context) {
        // Replaces any earlier callback reference; unregister only removes the one held here.
        networkCallback = new ConnectivityCallback(context);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // The request is built with no extra criteria added to the builder.
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    @Override
    public void onDestroy(AppContext context) {
        // Each source is torn down in its own try block, so a failure on the receiver does not
        // stop the callback from being removed.
        try {
            if (wifiReceiver != null) {
                context.unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {
            logger.error(tag, "Failed unregistering connectivityChangeReceiver: " + e.getMessage());
            errorReporter.report(e);
        }
        // Cleared even if unregistering threw, so a later register starts from fresh objects.
        wifiReceiver = null;
        try {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            logger.error(tag, "Failed unregistering network callback: " + e.getMessage());
            errorReporter.report(e);
        }
        networkCallback = null;
    }

    @Override
    public synchronized void onCreate(AppContext context) {
        // Loaded before any source is registered, so de-duplication is active for their first
        // reports.
        prefs = context.getPreferences("LAMBADA_CONNECTIVITY_CHANGE_SHARED_PREFERENCES");

        // Must be assigned before the thread below starts, since isConnected reads it.
        connectivityManager = context.getConnectivityManager();

        // The initial snapshot bypasses sendIfChanged, so it is always dispatched, and it runs off
        // the calling thread.
        new Thread() {
            @Override
            public void run() {
                int state = isConnected() ? 1 : 0;
                dispatch((new AppEvent(EventType.LMB_GLOBAL_CONN_CHANGE, null, true))
                        .put(EventField.INTEGER_TYPE, 0)
                        .put(EventField.INTEGER_STATUS, state));
            }
        }.start();

        // Registration marks the network source as latest and restarts the elapsed-time clock.
        setState(0);
        setLastChange(new ElapsedTimestamp(SystemClock.elapsedRealtime()));

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiReceiver = new WifiStateReceiver();
        // Wi-Fi broadcasts are delivered on the listener's handler, with no permission required of
        // the sender.
        context.registerReceiverWithDifferentPermission(wifiReceiver, intentFilter, null, getHandler());
        // The receiver is registered before the network callback.
        registerCallback(context);
    }
}

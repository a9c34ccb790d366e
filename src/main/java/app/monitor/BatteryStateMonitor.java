/*
 * Singleton listener registered for LMB_DSTATE_BATTERY whose service lifecycle hooks are empty, so
 * it holds no state and dispatches nothing by itself.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class BatteryStateMonitor
extends AbstractNotificationListener {

    public static BatteryStateMonitor instance;

    public BatteryStateMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_DSTATE_BATTERY
        )));
    }

    @NonNull
    public static synchronized BatteryStateMonitor getInstance() {
        // Created lazily once; synchronized so that concurrent callers get the same instance.
        if (instance == null) {
            instance = new BatteryStateMonitor();
        }
        return instance;
    }

// --------------------------------------------------------------------------------------------

    @Override
    public synchronized void onServiceCreate(AppContext appContext) {
    }

    @Override
    public void onServiceDestroy(AppContext appContext) {
    }
}

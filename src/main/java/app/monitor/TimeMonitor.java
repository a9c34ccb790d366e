/*
 * Singleton listener registered for LMB_GLOBAL_TIME_CHANGED; its lifecycle hooks are the base
 * class's, so it holds no state and dispatches nothing by itself.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;

public class TimeMonitor
extends AbstractNotificationListener {

    public static TimeMonitor instance;

    public TimeMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_GLOBAL_TIME_CHANGED
        )));
    }

    @NonNull
    public static synchronized TimeMonitor getInstance() {
        if (instance == null) {
            instance = new TimeMonitor();
        }
        return instance;
    }
}

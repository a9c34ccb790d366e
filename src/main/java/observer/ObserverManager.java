/*
 * The monitors other modules add to the detection (register), which LambadaObserverLogic runs
 * along with its own, and their start once the detection runs.
 */
package observer;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.AppContext;
import app.monitor.AbstractNotificationListener;

public class ObserverManager {
    private static ObserverManager instance;

    private final List<AbstractNotificationListener> monitors = new CopyOnWriteArrayList<>();

    public static synchronized ObserverManager getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ObserverManager();
        }
        return instance;
    }

    public void register(@NonNull AbstractNotificationListener monitor) {
        if (!monitors.contains(monitor)) {
            monitors.add(monitor);
        }
    }

    public List<AbstractNotificationListener> getAdditionalMonitors(@NonNull Object logic) {
        return new ArrayList<>(monitors);
    }

    /** Brings the added monitors up to date with the running detection. */
    public void startObserving(@NonNull AppContext context) {
        for (AbstractNotificationListener monitor : monitors) {
            monitor.update(context);
        }
    }
}

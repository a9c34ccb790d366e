/*
 * Emits a single LMB_GLOBAL_LAMBADA_INIT event carrying the current process name and id each time
 * start is called. The singleton is dropped by clearInstance or onDestroy, so the next getInstance
 * builds a new monitor.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import boot.ProcessInfo;

import java.util.Collections;
import java.util.HashSet;

public class LambadaInitMonitor extends AbstractNotificationListener {
    public static LambadaInitMonitor instance;

    public LambadaInitMonitor() {
            super(new HashSet<>(Collections.singletonList(
                    EventType.LMB_GLOBAL_LAMBADA_INIT
            )));
    }

    public static void clearInstance() {
        instance = null;
    }

    @NonNull
    public static synchronized LambadaInitMonitor getInstance() {
        if (instance == null) {
            instance = new LambadaInitMonitor();
        }

        return instance;
    }

    public void start() {
        reportInitEvent();
    }

    public final void reportInitEvent() {
        // Has no package name and is not marked as an initial read; only the process fields are
        // added.
        AppEvent event = new AppEvent(EventType.LMB_GLOBAL_LAMBADA_INIT, null, false);

        event.put(EventField.STRING_PROCESS_NAME, ProcessInfo.getProcessName(AppContext.requireInstance()));
        event.put(EventField.STRING_PROCESS_ID, ProcessInfo.getProcessId());

        dispatch(event);
    }

    @Override
    public void onDestroy(AppContext context) {
        instance = null;
    }

    @Override
    public void onServiceCreate(AppContext context) {
        // nothing to do here. All work is done in start()
    }
}

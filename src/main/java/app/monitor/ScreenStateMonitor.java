/*
 * Turns callbacks from the shared app.screen ScreenStateMonitor into LMB_GLOBAL_SCREEN_TOGGLE
 * events. register adds this object as a listener and unregister removes it again.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.screen.ScreenState;
import app.screen.ScreenStateListener;

import java.util.Collections;
import java.util.HashSet;

public class ScreenStateMonitor extends AbstractNotificationListener implements ScreenStateListener {
    public static ScreenStateMonitor instance;

    public ScreenStateMonitor() {
        super(new HashSet<EventType>(Collections.singletonList(EventType.LMB_GLOBAL_SCREEN_TOGGLE)));
    }

    @NonNull
    public static synchronized ScreenStateMonitor getInstance() {
        if (instance == null) {
            instance = new ScreenStateMonitor();
        }
        return instance;
    }

    @Override
    public void onDestroy(AppContext context) {
        // Fully qualified because this class has the same simple name as the screen-state source
        // it listens to.
        app.screen.ScreenStateMonitor.getInstance(context).removeListener(this);
    }

    @Override
    public void onScreenStateChanged(@NonNull final ScreenState state) {
        // Only two states produce events: on-and-unlocked sends INTEGER_STATE 1 and off sends 0.
        // Every other ScreenState value is ignored.
        if (state == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED) {
            dispatch((new AppEvent(EventType.LMB_GLOBAL_SCREEN_TOGGLE, null))
                    .put(EventField.INTEGER_STATE, 1));
        } else if (state == ScreenState.SCREEN_STATE_OFF) {
            dispatch((new AppEvent(EventType.LMB_GLOBAL_SCREEN_TOGGLE, null))
                    .put(EventField.INTEGER_STATE, 0));
        }
    }

    @Override
    public synchronized void onCreate(AppContext context) {
        app.screen.ScreenStateMonitor.getInstance(context).addListener(this);
    }
}

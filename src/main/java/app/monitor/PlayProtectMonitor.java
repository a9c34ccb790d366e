/*
 * Singleton listener registered for LMB_DSTATE_PLAYPROTECT whose disableCreate and lifecycle hooks
 * are all empty; state starts at -1 and refreshPending at true, and nothing here changes either.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.EventType;

import java.util.Collections;
import java.util.HashSet;

public class PlayProtectMonitor
extends AbstractNotificationListener {

    public static PlayProtectMonitor instance;

    public int state = -1;

    public boolean refreshPending = true;

// ---------------------------------------------------------------------------------------------

    public PlayProtectMonitor() {
        super(new HashSet<>(Collections.singletonList(
                EventType.LMB_DSTATE_PLAYPROTECT
        )));
    }

    @NonNull
    public static synchronized PlayProtectMonitor getInstance() {
        // Created lazily on first call; synchronized so that only one instance is built.
        if (instance == null) {
            instance = new PlayProtectMonitor();
        }
        return instance;
    }

// -----------------------------------------------------------------------------------------------

    @Override
    public synchronized void disableCreate() {
    }

    @Override
    public synchronized void onServiceCreate(AppContext appContext) {
    }

    @Override
    public void onServiceDestroy(AppContext appContext) {
        // no cleanup jobs required
    }
}

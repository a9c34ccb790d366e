/*
 * Passes per-app permission events produced by PermissionMonitor on as LMB_PERM_APP events. The
 * first onServiceCreate starts a background thread that clears refreshPending and asks
 * PermissionMonitor to refresh the permissions of installed apps. After that, each disableCreate
 * call asks it to sync states, passing the current SessionListener. That listener dispatches every
 * event it receives and calls resetState on completion.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventType;
import logging.TaggedLogger;
import app.permissions.PermissionMonitor;

import java.util.Arrays;
import java.util.HashSet;

public class AppPermissionMonitor
        extends AbstractNotificationListener {

    public static AppPermissionMonitor instance;

    public PermissionMonitor sessionManager;

    public SessionListener listener;

    public final TaggedLogger logger;

    /** requests are ignored until the initial refresh has been started */
    public volatile boolean refreshPending = true;

// ---------------------------------------------------------------------------------------------

    public AppPermissionMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_PERM_APP
        )));
        sessionManager = null;
        listener = null;
        logger = TaggedLogger.getInstance();
    }

    @NonNull
    public static synchronized AppPermissionMonitor getInstance() {
        if (instance == null) {
            instance = new AppPermissionMonitor();
        }
        return instance;
    }

// ---------------------------------------------------------------------------------------------

    public final void resetState() {
        // onServiceDestroy does nothing, so a null context is harmless here and the effective step
        // is unregisterService.
        onServiceDestroy(null);
        markDestroyed();
    }

    @Override
    public synchronized void disableCreate() {
        if (refreshPending) {
            return;
        }
        PermissionMonitor.getInstance(AppContext.requireInstance()).syncPermissionStates(this, listener);
    }

    @Override
    public synchronized void onServiceCreate(AppContext appContext) {
        sessionManager = PermissionMonitor.getInstance(appContext);
        // Each creation replaces the listener, and disableCreate passes whichever one is current.
        listener = new SessionListener();
        if (refreshPending) {
            new Thread() {
                @Override
                public void run() {
                    // Cleared before the refresh starts, so a disableCreate that arrives while the
                    // refresh runs already goes on to a sync.
                    refreshPending = false;
                    PermissionMonitor.getInstance(AppContext.requireInstance()).refreshInstalledPermissions();
                }
            }.start();
        }
    }

    @Override
    public void onServiceDestroy(AppContext appContext) {
        // no cleanup jobs required
    }

// ---------------------------------------------------------------------------------------------

    public class SessionListener
            implements PermissionMonitor.PermissionListener {

        @Override
        public void onEvent(AppEvent event) {
            dispatch(event);
        }

        @Override
        public void onComplete() {
            resetState();
        }
    }
}

/*
 * Turns the foreground service start and stop usage events of watched classes in watched
 * remote-session apps into session start and end events that share one generated id. Each
 * disableCreate call reloads the watched packages and class names from ControlStageConfig. If
 * InstallMonitor tracks any of those packages, it then scans the usage events within ten seconds
 * of now. sessionMap links a class name to the token of its open session: a start adds a token,
 * and a stop takes it out and reuses its id. Screen state callbacks clear awaitingUnlock, which
 * limits scans while the device is locked or off.
 */
package app.monitor;

import android.annotation.SuppressLint;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import androidx.annotation.NonNull;

import app.AppContext;
import control.ControlStageConfig;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.screen.ScreenState;
import app.screen.ScreenStateListener;
import app.screen.ScreenStateMonitor;
import app.diff.RequestToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Turns the foreground service usage events of watched remote session classes
 * into session start and end events.
 */
public class UsageSessionMonitor
        extends AbstractNotificationListener
        implements ScreenStateListener
{

    public static UsageSessionMonitor instance;

    public final ControlStageConfig settingsRepo;

    /**
     * Keyed by class name only, so equal class names in different packages share one slot.
     */
    public final HashMap<String, RequestToken> sessionMap;

    public final UsageStatsManager usageStats;

    public Set<String> watchedClasses;

    public Set<String> watchedPackages;

    public boolean awaitingUnlock = false;

    public final AppContext context;

    /** Timestamp of the latest event dispatched by a previous scan. */
    private long lastHandledTime = 0L;

// ---------------------------------------------------------------------------------------------

    public UsageSessionMonitor(AppContext context) {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_APP_REMOTE_SESSION_START,
                EventType.LMB_APP_REMOTE_SESSION_END
        )), new String[]{"PACKAGE_USAGE_STATS"});
        this.context = context;
        this.settingsRepo = ControlStageConfig.getInstance(context);
        this.usageStats = context.getUsageStatsManager();
        this.sessionMap = new HashMap<>();
    }

    public static synchronized UsageSessionMonitor getInstance(AppContext context) {
        if (instance == null) {
            instance = new UsageSessionMonitor(context);
        }
        return instance;
    }

// ---------------------------------------------------------------------------------------------

    /**
     * Queries the recent usage events if one of the watched packages is tracked.
     * While the screen is not unlocked, this is done only once until it gets unlocked.
     */
    @Override
    @SuppressLint("MissingPermission")
    public synchronized void disableCreate() {
        // While the screen is locked or off, the first call sets awaitingUnlock and still scans;
        // later calls return at once until onScreenStateChanged sees an unlock.
        if (!ScreenStateMonitor.getInstance(context).isScreenOnAndUnlocked()) {
            if (awaitingUnlock) {
                return;
            }
            awaitingUnlock = true;
        }

        // queryRecentEvents reads both sets, so they are refreshed on every call before any scan.
        watchedPackages = settingsRepo.getKnownRemoteApps();
        watchedClasses = settingsRepo.getKnownRemoteClassNames();

        for (String remotePackage : watchedPackages) {
            if (InstallMonitor.getInstance().isTracked(remotePackage)) {
                queryRecentEvents();
                // one is enough
                return;
            }
        }
    }

    public final AppEvent buildEndEvent(UsageEvents.Event event) {
        String packageName = event.getPackageName();
        AppEvent endEvent = new AppEvent(
                EventType.LMB_APP_REMOTE_SESSION_END,
                packageName
        );

        // A stop without a stored token gets a fresh random id; this happens when its start fell
        // outside every scanned window.
        RequestToken startToken = sessionMap.get(event.getClassName());
        sessionMap.remove(event.getClassName());

        UUID sessionId = startToken != null ?
                startToken.getUuid() :
                UUID.randomUUID();

        return endEvent.put(EventField.STRING_REMOTE_SESSION_ID, sessionId.toString());
    }

    public final AppEvent buildStartEvent(UsageEvents.Event event) {
        String packageName = event.getPackageName();
        AppEvent startEvent = new AppEvent(
                EventType.LMB_APP_REMOTE_SESSION_START,
                packageName
        );
        RequestToken existing = sessionMap.get(event.getClassName());
        // Scans overlap: a start at time t that is read by two scans 5 seconds apart finds a token
        // with the same timestamp the second time and returns null, so it is reported once. A
        // different timestamp for the same class replaces the token and opens a new session id.
        if (existing == null || existing.getTimestamp() != event.getTimeStamp()) {
            // this session is new, so we create a new start session event
            RequestToken token = new RequestToken(event.getTimeStamp());
            sessionMap.put(event.getClassName(), token);
            return startEvent.put(
                    EventField.STRING_REMOTE_SESSION_ID,
                    token.getUuid().toString()
            );
        }
        // the current event has already been encountered within the previous request
        return null;
    }

    public final void dispatchEvent(UsageEvents.Event event) {
        AppEvent appEvent;
        switch (event.getEventType()) {
            case UsageEvents.Event.FOREGROUND_SERVICE_START:
                appEvent = buildStartEvent(event);
                break;
            case UsageEvents.Event.FOREGROUND_SERVICE_STOP:
                appEvent = buildEndEvent(event);
                break;
            // Any other event type that passes the class and package filter is still dispatched,
            // as LMB_UNKNOWN.
            default:
                appEvent = new AppEvent(
                        EventType.LMB_UNKNOWN,
                        event.getPackageName()
                ) ;
                break;
        }
        // Null comes only from buildStartEvent, for a start that was already reported.
        if (appEvent == null) {
            return;
        }
        appEvent.put(EventField.STRING_CLASS_NAME, event.getClassName())
                .put(EventField.LONG_TIME, event.getTimeStamp());
        dispatch(appEvent);
    }

    /** Queries the usage events of the last and next 10 seconds */
    public final void queryRecentEvents() {
        long recentMs = System.currentTimeMillis();
        // Example: at 100000 ms the query covers 90000 to 110000.
        UsageEvents usageEvents = usageStats.queryEvents(recentMs - 10000L, recentMs + 10000L);
        // One Event object is reused and refilled by each getNextEvent call.
        UsageEvents.Event event = new UsageEvents.Event();
        // Events already covered by a previous overlapping scan are skipped.
        long handledUntil = lastHandledTime;
        while (usageEvents.getNextEvent(event)) {
            // Events without a class name are skipped before the set lookups.
            if (event.getTimeStamp() > handledUntil && event.getClassName() != null &&
                    watchedClasses.contains(event.getClassName()) && watchedPackages.contains(event.getPackageName())) {
                dispatchEvent(event);
                lastHandledTime = Math.max(lastHandledTime, event.getTimeStamp());
            }
        }
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void onServiceDestroy(AppContext appContext) {
        // sessionMap is not cleared here, so open sessions remain in this instance across a
        // service restart.
        ScreenStateMonitor.getInstance(appContext).removeListener(this);
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void onScreenStateChanged(@NonNull ScreenState screenState) {
        if (screenState == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED) {
            // Only a full unlock re-enables scans; every other state leaves the flag as it is.
            awaitingUnlock = false;
        }
    }

    @Override
    public void onServiceCreate(AppContext appContext) {
        // This registration is what lets awaitingUnlock be reset later.
        ScreenStateMonitor.getInstance(appContext).addListener(this);
    }
}

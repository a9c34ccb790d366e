/*
 * State of the lock screen shared by the polling service, its engine and the lock controller: the
 * app in front, the app behind the lock screen, the apps unlocked for now and whether the lock
 * screen is shown. Events go to the engine on the main thread: to handleEvent while the lock screen
 * is VISIBLE, to handleShowEvent while it is NOT_SHOWN. How long an unlock lasts follows the lock
 * mode: EVERYTIME until the app leaves the front, BRIEF_EXIT until BRIEF_EXIT_MILLIS after it left,
 * UNTIL_SCREEN_LOCK until the screen goes off; any unlock ends when the screen goes off.
 */
package applock.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lantavia.applock.sdk.commands.LockMode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import applock.AppLockService;
import lockscreen.LockEngine;
import valriro.ValriRo;

public class LockState {

    public enum ViewState {
        NOT_SHOWN,
        VISIBLE
    }

    public static final long BRIEF_EXIT_MILLIS = 30_000L;

    private static volatile LockState current;

    private final Object token = new Object();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LockEngine engine;

    private volatile ViewState viewState = ViewState.NOT_SHOWN;
    private volatile String foregroundPackage;
    private volatile String lockedPackage;
    private volatile String unlockedPackage;
    private final Set<String> unlockedUntilScreenOff = Collections.synchronizedSet(new HashSet<>());
    private final ValriRo briefExit = new ValriRo(BRIEF_EXIT_MILLIS);

    public LockState(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Makes [engine] the receiver of the events sent through sendEvent. */
    public void attach(LockEngine engine) {
        this.engine = engine;
        current = this;
    }

    public void detach() {
        cancelScheduledEvents();
        if (current == this) {
            current = null;
        }
    }

    public static void sendEvent(ExtraKey.EventType type, String extra) {
        LockState state = current;
        if (state != null) {
            state.handler.post(() -> state.dispatch(new ExtraKey(type, extra)));
        }
    }

    private void dispatch(ExtraKey event) {
        if (engine == null) {
            return;
        }
        if (viewState == ViewState.VISIBLE) {
            engine.handleEvent(event);
        } else {
            engine.handleShowEvent(event);
        }
    }

    public void scheduleEvent(ExtraKey.EventType type, String extra, long delayMillis) {
        ExtraKey event = new ExtraKey(type, extra);
        handler.postAtTime(() -> dispatch(event), token, SystemClock.uptimeMillis() + delayMillis);
    }

    public void cancelScheduledEvents() {
        handler.removeCallbacksAndMessages(token);
    }

    public ViewState getViewState() {
        return viewState;
    }

    public void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }

    public String getForegroundPackage() {
        return foregroundPackage;
    }

    public void setForegroundPackage(String packageName) {
        this.foregroundPackage = packageName;
    }

    public String getLockedPackage() {
        return lockedPackage;
    }

    public void setLockedPackage(String packageName) {
        this.lockedPackage = packageName;
    }

    public void setUnlockedPackage(String packageName) {
        this.unlockedPackage = packageName;
        if (packageName != null && AppLockService.INSTANCE.lockMode() == LockMode.UNTIL_SCREEN_LOCK) {
            unlockedUntilScreenOff.add(packageName);
        }
    }

    public boolean isUnlocked(String packageName) {
        return packageName != null && (packageName.equals(unlockedPackage)
                || unlockedUntilScreenOff.contains(packageName)
                || briefExit.contains(packageName));
    }

    /** The app in front has left: its unlock ends, or, in BRIEF_EXIT mode, starts to run out. */
    public void onForegroundChanged() {
        String previous = unlockedPackage;
        if (previous != null && previous.equals(foregroundPackage)) {
            return;
        }
        if (previous != null && AppLockService.INSTANCE.lockMode() == LockMode.BRIEF_EXIT) {
            briefExit.add(previous);
        }
        unlockedPackage = null;
    }

    public void onScreenOff() {
        unlockedPackage = null;
        unlockedUntilScreenOff.clear();
        briefExit.clear();
    }

    /** True when the app in front is locked and not unlocked. */
    public boolean isCurrentProtected() {
        String packageName = foregroundPackage;
        return packageName != null && AppLockService.INSTANCE.isLocked(packageName) && !isUnlocked(packageName);
    }

    /** True when this app itself is in front. */
    public boolean isAppLockForeground() {
        return context.getPackageName().equals(foregroundPackage);
    }

    public boolean shouldShowLock(ExtraKey event) {
        return event.extra != null
                && AppLockService.INSTANCE.isLocked(event.extra)
                && !isUnlocked(event.extra)
                && !AppLockService.INSTANCE.isInTrustedEnvironment();
    }
}

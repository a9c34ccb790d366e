/*
 * Keeps one process-wide monitor that owns a screen toggle broadcast receiver, answers state and
 * timestamp queries by delegating to it, and fans out state changes to registered listeners. The
 * receiver is built with this monitor and registered as soon as the monitor is created.
 */
package app.screen;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppContext;

import com.lantavia.lambada.shared.screen.ScreenToggleBroadcastReceiver;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public class ScreenStateMonitor {
    public static ScreenStateMonitor instance;
    /**
     * Copy-on-write set: notifyScreenState iterates a snapshot, so listeners may add or remove
     * themselves during a callback, and adding the same listener twice has no effect.
     */
    public final CopyOnWriteArraySet<ScreenStateListener> listeners = new CopyOnWriteArraySet<>();
    public final ScreenToggleBroadcastReceiver receiver;

    public ScreenStateMonitor(@NonNull AppContext context) {
        receiver = new ScreenToggleBroadcastReceiver(context, this);
        receiver.register();
    }

    /**
     * Synchronized so that concurrent first calls create and register only one receiver; the
     * context from the first call is the one kept.
     */
    public static synchronized ScreenStateMonitor getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ScreenStateMonitor(context);
        }
        return instance;
    }

    @Nullable
    public Long getScreenOnTimestamp() {
        return receiver.getScreenOnTime();
    }

    @Nullable
    public Long getScreenOffTimestamp() {
        return receiver.getScreenOffTime();
    }

    public @NonNull ScreenState getScreenState() {
        return receiver.getScreenState();
    }

    @Nullable
    public Long getScreenOnDuration() {
        Long onTimestamp = getScreenOnTimestamp();
        if (onTimestamp == null) {
            return null;
        }
        // Time since the last screen-on mark, valid only if the receiver records that mark on the
        // elapsedRealtime clock; e.g. a mark at 10000 and a current time of 25000 give 15000.
        return SystemClock.elapsedRealtime() - onTimestamp;
    }

    @Nullable
    public Long getScreenOffDuration() {
        Long offTimestamp = getScreenOffTimestamp();
        if (offTimestamp == null) {
            return null;
        }
        return SystemClock.elapsedRealtime() - offTimestamp;
    }

    public boolean isScreenOnAndUnlocked() {
        return getScreenState() == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
    }

    public void notifyScreenState(@NonNull ScreenState screenState) {
        Objects.requireNonNull(screenState);
        for (ScreenStateListener listener : listeners) {
            listener.onScreenStateChanged(screenState);
        }
    }

    public void addListener(@NonNull ScreenStateListener listener) {
        Objects.requireNonNull(listener);
        listeners.add(listener);
    }

    public void removeListener(@NonNull ScreenStateListener listener) {
        Objects.requireNonNull(listener);
        listeners.remove(listener);
    }
}

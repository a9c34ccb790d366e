/*
 * Remembers when each package's notification was last removed (dismissed), as time since boot,
 * and answers how long ago that was.
 */
package app.history;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.notification.NotificationInfo;

public class HistoryRecorder {
    private static HistoryRecorder instance;

    private final Map<String, Long> lastDismissed = new ConcurrentHashMap<>();

    public static synchronized HistoryRecorder getInstance() {
        if (instance == null) {
            instance = new HistoryRecorder();
        }
        return instance;
    }

    /** Records the removal of the notification. */
    public void record(@NonNull NotificationInfo info) {
        if (info.getPackageName() != null) {
            lastDismissed.put(info.getPackageName(), SystemClock.elapsedRealtime());
        }
    }

    /** Milliseconds since a notification of the package was last removed, or null when none was. */
    public Long getLastDismissTime(@NonNull String packageName) {
        Long at = lastDismissed.get(packageName);
        return at == null ? null : SystemClock.elapsedRealtime() - at;
    }
}

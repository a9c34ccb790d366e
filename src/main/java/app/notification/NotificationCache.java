/*
 * The notifications now on the status bar, by content (NotificationInfo equality), so that a
 * notification posted again with nothing changed is recognised as a repeat.
 */
package app.notification;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NotificationCache {
    public static NotificationCache instance;

    public final Set<NotificationInfo> shown = Collections.synchronizedSet(new HashSet<>());

    @NonNull
    public static synchronized NotificationCache getInstance() {
        if (instance == null) {
            instance = new NotificationCache();
        }
        return instance;
    }

    /**
     * True when the same notification is already shown (a repeat); otherwise it is remembered and
     * false is returned.
     */
    public boolean add(@NonNull NotificationInfo info) {
        return !shown.add(info);
    }

    /**
     * Forgets the shown notification that info reports removed.
     */
    public void remove(@NonNull NotificationInfo info) {
        shown.removeIf(s -> s.packageName.equals(info.packageName) && s.notificationId == info.notificationId);
    }
}

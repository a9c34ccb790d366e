/*
 * The apps whose ongoing notifications carry RCS chat messages, as the cloud's control stage lists
 * them (rcsApps). scan tells whether a notification comes from one of them, so that it is handled
 * as an SMS; getHealth counts the notifications recognised so far, for the status report.
 */
package rcs;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import app.notification.NotificationInfo;

public class RcsAppRegistry {
    public static RcsAppRegistry instance;

    public volatile Set<String> apps = Collections.emptySet();
    public final AtomicLong recognised = new AtomicLong();

    public static synchronized RcsAppRegistry getInstance() {
        if (instance == null) {
            instance = new RcsAppRegistry();
        }
        return instance;
    }

    public void updateApps(@NonNull Set<String> packages) {
        apps = Collections.unmodifiableSet(new HashSet<>(packages));
    }

    public boolean scan(@NonNull NotificationInfo notification) {
        String packageName = notification.getPackageName();
        if (packageName == null || !apps.contains(packageName)) return false;
        recognised.incrementAndGet();
        return true;
    }

    public long getHealth() {
        return recognised.get();
    }
}

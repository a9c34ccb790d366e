/*
 * Screens posted and removed notifications. While the sensor is started, the inner listener hands
 * every notification it receives to the NotificationChecker work queue, whose process method calls
 * processNotification. That method drops slot-0 events, blocked or exempt packages and repeats. It
 * delivers notifications that the RcsAppRegistry scan flags to SmsRegistry, and otherwise shows an
 * alert when a notification carries URLs. The recentIds and recentKeys maps are the shared state
 * behind the repeat checks; each check prunes entries older than 5000 ms.
 */
package app.sensor;

import alerts.NotificationAlertItem;
import androidx.annotation.NonNull;

import app.AppContext;
import app.notification.NotificationInfo;
import app.notification.NotificationListeners;
import app.notification.SensorListener;
import boot.AppSettings;
import boot.BaseWorkQueue;
import logging.TaggedLogger;
import messages.NotificationConverter;
import messages.SmsRegistry;
import rcs.RcsAppRegistry;
import time.SyncedTimestamp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import android.app.Notification;

public class NotificationSensor extends BaseSensor {
    public static NotificationSensor instance;

    public final TaggedLogger environment3;
    public final String tag3;
    public final NotificationListener listener;
    public final NotificationChecker checker;

    public final AppSettings blocklist;
    public final RcsAppRegistry detector;

    /**
     * Package-to-title map read by hasUnexpectedActions: a notification whose title equals the
     * entry for its package raises no URL alert.
     */
    public final HashMap<String, String> appNames =
            new LinkedHashMap<>() {
                {
                    put("com.instagram.android", "Instagram");
                }
            };

    public final List<String> ignoredPackages = Collections.singletonList("android");
    /**
     * Packages skipped entirely through isIgnoredPackage, matched by exact string equality.
     */
    public final List<String> exemptPackages =
            Arrays.asList("android", "com.android.systemui", "com.android.settings");
    public final String whatsAppPackage = "com.whatsapp";

    /**
     * Keyed by NotificationInfo.hashCode, with the notification's own timestamp as the value;
     * isRecentDuplicate compares it against the synced clock.
     */
    public volatile ConcurrentHashMap<Integer, Long> recentIds = new ConcurrentHashMap<>();
    /**
     * Keyed by package name, '|' and notification id, for example "pkg|7", holding the timestamp
     * of the last slot-1 event for that key.
     */
    public volatile ConcurrentHashMap<String, Long> recentKeys = new ConcurrentHashMap<>();

    /**
     * Created once; the isProtectionEnabled value of the first call is kept for the life of the
     * instance.
     */
    public static synchronized NotificationSensor getInstance(boolean isProtectionEnabled) {
        if (instance == null)
            instance =
                    new NotificationSensor(
                            isProtectionEnabled,
                            TaggedLogger.getInstance(),
                            AppContext.requireInstance(),
                            RcsAppRegistry.getInstance(),
                            AppSettings.getInstance());
        return instance;
    }


    /**
     * Pruning measures age as the synced current time minus the stored notification timestamp. For
     * example, an entry stored at 10000 and checked at 16000 is 6000 old, more than 5000, so it is
     * removed first and cannot count as a duplicate.
     */
    private boolean isRecentDuplicate(@NonNull NotificationInfo notification) {
        long currentTime = new SyncedTimestamp().now();
        for (Integer id : recentIds.keySet()) {
            Long ts = recentIds.get(id);
            if (ts != null && currentTime - ts > 5000) {
                recentIds.remove(id);
            }
        }
        int action = notification.getSlot();
        long ts = notification.getTimestamp();
        // The lookup happens before the put, so a slot-1 event never matches its own entry. Events
        // in other slots can match earlier entries but never add one.
        boolean containsKey = recentIds.containsKey(notification.hashCode());
        if (1 == action) {
            recentIds.put(notification.hashCode(), ts);
        }
        return containsKey;
    }

    private void processNotification(@NonNull NotificationInfo notification) {
        if (notification.getSlot() == 0) return;
        String packageName = notification.getPackageName();
        // The || chain short-circuits, so the two map-updating checks, isRecentDuplicate and
        // isRepeatedContent, run only for notifications that pass the package and flag checks.
        // isRepeatedContent also runs only when the event is not a recent duplicate.
        if (packageName == null
                || isBlocked(packageName)
                || isExempt(notification)
                || isRecentDuplicate(notification)
                || isRepeatedContent(notification)) {
            return;
        }
        // A scan match is delivered and the URL alert is skipped.
        if (isScamDetected(notification)) {
            reportNotification(notification);
            return;
        }
        if (hasUnexpectedActions(notification)) {
            NotificationAlertItem alertItem = new NotificationAlertItem(notification);
            alertItem.show();
        }
    }

    /**
     * Returns true when the notification has any URLs, unless its title equals the appNames entry
     * for its package. Packages with no entry get null from the map, which never equals a title.
     */
    public final boolean hasUnexpectedActions(@NonNull NotificationInfo info) {
        String packageName = info.getPackageName();
        String title = info.getTitle();
        if (title != null && title.equals(appNames.get(packageName))) {
            return false;
        }
        return !info.getUrls().isEmpty();
    }

    private boolean isFlagged(@NonNull NotificationInfo n) {
        // Tests bit 0x40 of the notification flags.
        return (n.getFlags() & Notification.FLAG_FOREGROUND_SERVICE) != 0;
    }

    public final boolean isExempt(NotificationInfo n) {
        return isFlagged(n) || isWhatsAppServiceNotification(n);
    }

    public final boolean isWhatsAppServiceNotification(@NonNull NotificationInfo n) {
        // Requires the flags to equal 0x200 exactly, not merely to contain that bit.
        return whatsAppPackage.equals(n.getPackageName()) && n.getFlags() == Notification.FLAG_GROUP_SUMMARY;
    }

    public final boolean isIgnoredPackage(String packageName) {
        return packageName != null && exemptPackages.contains(packageName);
    }

    public final boolean isBlocked(@NonNull String packageName) {
        // Consults AppSettings first, then the exemptPackages list.
        return blocklist.isBlocked(packageName) || isIgnoredPackage(packageName);
    }

    public void reportNotification(@NonNull NotificationInfo notification) {
        SmsRegistry.deliver(NotificationConverter.convert(notification));
    }

    /**
     * Unlike isRecentDuplicate, this ages entries against the notification's own timestamp. A
     * slot-1 event records its key and counts as repeated only when the key was already present
     * and bit 0x40 is set. Any other slot clears the key. Example: two slot-1 events for "pkg|7",
     * 2000 ms apart: the second finds the entry, refreshes it and returns isFlagged.
     */
    public boolean isRepeatedContent(@NonNull NotificationInfo notification) {
        long currentTime = notification.getTimestamp();
        for (String key : recentKeys.keySet()) {
            Long ts = recentKeys.get(key);
            if (ts != null && currentTime - ts > 5000) {
                recentKeys.remove(key);
            }
        }
        String key = notification.getPackageName() + '|' + notification.getNotificationId();
        if (1 == notification.getSlot()) {
            Long lastTimestamp = recentKeys.get(key);
            recentKeys.put(key, notification.getTimestamp());
            if (lastTimestamp != null) {
                return isFlagged(notification);
            }
        } else {
            recentKeys.remove(key);
        }
        return false;
    }

    public boolean isScamDetected(@NonNull NotificationInfo notification) {
        // The double negation reduces to isOngoing, so only ongoing notifications reach the
        // detector's scan.
        return !(!notification.isOngoing()) && detector.scan(notification);
    }

    public NotificationSensor(
            boolean isProtectionEnabled,
            @NonNull TaggedLogger environment,
            @NonNull AppContext context,
            @NonNull RcsAppRegistry detector,
            @NonNull AppSettings blocklist) {
        super(isProtectionEnabled, new String[]{"NOTIFICATION_ACCESS"});
        this.environment3 = environment;
        this.tag3 = environment.tagFor(this);
        this.blocklist = blocklist;
        this.listener = new NotificationListener();
        this.checker = new NotificationChecker(context);
        this.detector = detector;
    }

    private void enqueueForChecker(NotificationInfo notification) {
        checker.enqueue(notification);
    }

    @Override
    public void onDestroy(AppContext context) {
        // The listener is deactivated before it is removed, so callbacks arriving in between are
        // dropped; the checker queue is shut down last.
        environment3.debug(tag3, "onDestroy");
        listener.deactivate();
        NotificationListeners.removeServiceListener(listener);
        checker.shutdown();
    }

    @Override
    public synchronized void onCreate(AppContext context) {
        // The listener is registered before it is activated, and callbacks are ignored until
        // activate runs.
        NotificationListeners.addServiceListener(listener);
        listener.activate();
    }

    /**
     * Work queue named ScamNotificationChecker that passes each queued notification to
     * processNotification. The numeric constructor arguments are handed to BaseWorkQueue as given.
     */
    public class NotificationChecker extends BaseWorkQueue<NotificationInfo> {

        public NotificationChecker(@NonNull AppContext context) {
            super(context, "ScamNotificationChecker", true, 200, 10);
        }

        @Override
        public void process(
                AppContext context, @NonNull NotificationInfo notificationToProcess) {
            NotificationSensor.this.processNotification(notificationToProcess);
        }
    }

    public class NotificationListener implements SensorListener {
        /**
         * Gate checked by both notification callbacks; onCreate and onDestroy flip it through
         * activate and deactivate.
         */
        public boolean active = false;

        @Override
        public boolean isInitialized() {
            return active;
        }

        public void deactivate() {
            active = false;
        }

        @Override
        public void onDisconnected() {
            environment3.debug(tag3, "Notification listener disconnected");
        }

        @Override
        public void onNotificationPosted(@NonNull NotificationInfo notification) {
            if (active) {
                enqueueForChecker(notification);
            }
        }

        @Override
        public void onNotificationRemoved(@NonNull NotificationInfo notification) {
            // Removals take the same queue path as posts, and processNotification handles both by
            // their slot value.
            if (active) {
                enqueueForChecker(notification);
            }
        }

        public void activate() {
            active = true;
        }

        @Override
        public void onConnected() {
            environment3.debug(tag3, "Notification listener connected");
        }
    }
}

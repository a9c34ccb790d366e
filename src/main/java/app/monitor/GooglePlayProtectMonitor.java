/*
 * Watches notifications that are removed from the Play Store app for a Google Play Protect message
 * and turns a matching one into an LMB_GPLAY_ALERT event. Once onServiceCreate registers the inner
 * listener, each removed notification goes through handleNotification onto the NotificationChecker
 * queue, whose processItem calls forwardCheckerNotification. That method filters by package, text
 * pattern, action count and flags. It then resolves a label and candidate package names and hands
 * them to sendAlert for dispatch. onDestroy detaches the listener and stops the queue, so it is
 * the counterpart of onServiceCreate.
 */
package app.monitor;

import android.app.Notification;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.notification.NotificationInfo;
import app.notification.NotificationListeners;
import app.notification.SensorListener;
import app.vending.PlayStoreInfo;
import boot.BaseWorkQueue;
import reporting.ErrorReporter2;
import logging.TaggedLogger;
import packages.PackageRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class GooglePlayProtectMonitor extends AbstractNotificationListener {
    /**
     * Written into every alert as INTEGER_TYPE so receivers can tell this notification kind apart
     * from other alert types.
     */
    public static final Integer alertType = 2; //identify play_protect notification type
    // captures the text following the first sentence that mentions Google Play Protect
    public static Pattern playProtectPattern = Pattern.compile(".*?Google Play Protect.*?\\.(.*)");

    /**
     * Only notifications with exactly this many actions pass; one with zero actions or with two
     * actions is dropped.
     */
    public static int minActionCount = 1;
    /**
     * Every bit of this mask must be set in the notification flags for an alert to be sent.
     */
    public static int requiredFlagMask = Notification.FLAG_LOCAL_ONLY;

    public static GooglePlayProtectMonitor instance;
    /**
     * Set by onServiceCreate and cleared by onDestroy; it is null while no listener is registered.
     */
    public NotificationListener listener2;
    public final ErrorReporter2 crashReporter = ErrorReporter2.getInstance();
    public final TaggedLogger logger3 = TaggedLogger.getInstance();
    public AppContext context = AppContext.requireInstance();

    public final NotificationChecker checker;

    public GooglePlayProtectMonitor() {
        super(new HashSet<>(Collections.singletonList(
                EventType.LMB_GPLAY_ALERT
        )));

        // The queue is built once per monitor and reused for every notification until onDestroy
        // stops it.
        checker = new NotificationChecker(AppContext.requireInstance());
    }

    @NonNull
    public static synchronized GooglePlayProtectMonitor getInstance() {
        if (instance == null) {
            instance = new GooglePlayProtectMonitor();
        }
        return instance;
    }

    /**
     * Only enqueues, so the matching work runs later in processItem; a failure while queuing is
     * reported instead of propagating into the listener callback.
     */
    public final void handleNotification(NotificationInfo notification) {
        try {
            checker.enqueue(notification);
        } catch (Exception ex) {
            crashReporter.report(ex);
        }
    }

    /**
     * Each check returns without a trace, so a notification that fails any of them produces no
     * event. Example: Play Store text "... Google Play Protect. Foo Bar", with one action and the
     * mask bits set, yields the extracted name "Foo Bar".
     */
    public final void forwardCheckerNotification(NotificationInfo notification) {
        if (notification == null) {
            return;
        }

        if (notification.getPackageName() == null) {
            return;
        }

        if (!notification.getPackageName().equals("com.android.vending")) {
            return;
        }

        String notificationText = notification.getText();
        if (notificationText == null) {
            return;
        }

        Matcher matcher = playProtectPattern.matcher(notificationText);
        if (matcher.matches()) {
            // Text after the first period that follows the Play Protect phrase, trimmed; it is
            // searched for a known app label below.
            String extractedRemovedAppName = matcher.group(1).trim();

            Notification.Action[] notificationActions = notification.getActions();
            // Null actions count as zero, which fails the action-count check.
            int actionCount = notificationActions != null ?  notificationActions.length : 0;
            if (actionCount != minActionCount) {
                return;
            }

            int flags = notification.getFlags();
            if ((flags & requiredFlagMask) != requiredFlagMask) {
                return;
            }

            // Both stay empty when no known label occurs in the text, and the alert is still sent
            // with these empty values.
            String applicationPackageName = "";
            String applicationLabel = "";
            // Takes the first registry label that appears as a substring of the extracted text;
            // when several labels match, the set's iteration order decides which one is used.
            Set<String> packages = PackageRegistry.getInstance(context).getAppLabels(true);
            for (String currentPackage : packages) {
                if (extractedRemovedAppName.contains(currentPackage)) {
                    applicationLabel = currentPackage;
                    break;
                }
            }

            // When a label is found, the install monitor's list for that label replaces this empty
            // array, and its first entry becomes the reported package name.
            JSONArray packageNames = new JSONArray();
            if (!"".equals(applicationLabel)) {
                packageNames = InstallMonitor.getInstance().getPackageList(applicationLabel);
                if (packageNames != null) {
                    try {
                        applicationPackageName = packageNames.get(0).toString();
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            sendAlert(applicationPackageName, applicationLabel, packageNames);
        }
    }

    /**
     * Builds one event keyed by the package name, adds the label, the alert type, the current Play
     * Store version code and the candidate package list, and dispatches it through the base
     * listener.
     */
    public final void sendAlert(String applicationPackageName, String applicationLabel, JSONArray packageNames) {
        AppEvent event = new AppEvent(EventType.LMB_GPLAY_ALERT, applicationPackageName).put(EventField.STRING_APPLICATION_LABEL, applicationLabel)
                .put(EventField.INTEGER_TYPE, alertType)
                .put(EventField.INTEGER_VER_CODE, PlayStoreInfo.getInstance(context).getVersionCode())
                .put(EventField.ARRAY_POSSIBLE_PACKAGE_NAMES, packageNames);

        dispatch(event);
    }

    @Override
    public void onDestroy(AppContext context) {
        logger3.debug(tag, "onDestroy");
        // Deactivating before removal means a callback already in flight stops enqueuing; the
        // queue is stopped after the listener is gone.
        if (listener2 != null) {
            listener2.deactivate();
            NotificationListeners.removeServiceListener(listener2);
            listener2 = null;
        }
        checker.stop();
    }

    @Override
    public void onServiceCreate(AppContext context) {
        logger3.debug(tag, "onServiceCreate");
        // A new listener is made on every service creation; it forwards nothing until activate
        // sets connected.
        listener2 = new NotificationListener();
        NotificationListeners.addServiceListener(listener2);
        listener2.activate();
    }

    /**
     * Acts only on removed notifications and ignores posted ones; the connected flag gates both
     * the forwarding and isInitialized.
     */
    public class NotificationListener implements SensorListener {

        public boolean connected = false;

        public void deactivate() {
            this.connected = false;
        }

        public void activate() {
            this.connected = true;
        }

        @Override
        public void onConnected() {
            // nothing to do on connected
        }

        @Override
        public void onDisconnected() {
            logger3.debug(tag, "Notification listener connected");
        }

        @Override
        public void onNotificationPosted(NotificationInfo notification) {
            // nothing to do when posted
        }

        @Override
        public void onNotificationRemoved(NotificationInfo notification) {
            if (connected) {
                handleNotification(notification);
            }
        }

        @Override
        public boolean isInitialized() {
            return connected;
        }
    }

    /**
     * Work queue that defers each removed notification to forwardCheckerNotification; the
     * constructor values are passed straight to BaseWorkQueue.
     */
    public class NotificationChecker extends BaseWorkQueue<NotificationInfo> {

        public NotificationChecker(@NonNull AppContext context) {
            super(context, "NotificationChecker", true, 200, 10);
        }

        @Override
        public void processItem(AppContext context, NotificationInfo data) {
            forwardCheckerNotification(data);
        }
    }
}

/*
 * Works like SmsSensor but requests notification access instead of SMS permissions and alerts only
 * on type-1 messages of category 2 that pass the shared RateLimiter. BaseSensor.updateState drives
 * the lifecycle: onCreate sets the context and rate limiter, then registers the receiver;
 * onDestroy unregisters it and clears the context.
 */
package app.sensor;

import alerts.SmsAlertItem;
import androidx.annotation.NonNull;
import app.AppContext;
import boot.AppSettings;
import logging.TaggedLogger;
import messages.SmsListener;
import sms.SmsMessage;
import messages.SmsRegistry;

public class NotificationSmsSensor extends BaseSensor {

    public static NotificationSmsSensor instance;

    public final TaggedLogger environment5;
    public final String tag5;

    public AppContext context;

    public final NotificationSmsReceiver smsReceiver;
    public final AppSettings permissions;
    public RateLimiter rateLimiter;

    /**
     * Rebuilds the instance when the requested flag differs from its allowed value, since allowed
     * cannot change after construction.
     */
    public static synchronized NotificationSmsSensor getInstance(boolean isProtectionEnabled) {
        if (instance == null) instance = new NotificationSmsSensor(isProtectionEnabled);
        if (isProtectionEnabled != instance.isAllowed()) {
            resetInstance();
            instance =
                    new NotificationSmsSensor(
                            isProtectionEnabled);
        }
        return instance;
    }

    private static void resetInstance() {
        instance = null;
    }

    public NotificationSmsSensor(boolean isProtectionEnabled) {
        super(isProtectionEnabled, new String[]{"NOTIFICATION_ACCESS"});
        this.environment5 = TaggedLogger.getInstance();
        this.tag5 = environment5.tagFor(this);
        this.permissions = AppSettings.getInstance();
        this.smsReceiver = new NotificationSmsReceiver();
    }

    @Override
    public void onDestroy(AppContext context) {
        SmsRegistry.unregister(AppContext.requireInstance(), smsReceiver);
        this.context = null;
    }

    @Override
    public synchronized void onCreate(AppContext context) {
        // Takes the global AppContext rather than the argument, and sets rateLimiter before
        // registering because the receiver reads it on every qualifying message.
        this.context = AppContext.requireInstance();
        this.rateLimiter = RateLimiter.getInstance(this.context);
        SmsRegistry.register(this.context, smsReceiver);
    }

    @Override
    public boolean isUnavailable() {
        return !permissions.hasPermissions();
    }

    public class NotificationSmsReceiver implements SmsListener {
        @Override
        public void onSms(@NonNull SmsMessage sms) {
            environment5.debug(
                    tag5, "onSms");
            // Each guard returns early, and the rate limiter is consulted last, so only messages
            // that would otherwise alert are recorded in its maps.
            if (sms.getType() != 1) return;
            if (sms.getCategory() != 2) return;
            if (rateLimiter.isRateLimited(sms)) return;
            SmsAlertItem alertItem = new SmsAlertItem(sms);
            alertItem.show();
        }
    }
}

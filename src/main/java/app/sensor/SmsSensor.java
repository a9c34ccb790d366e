/*
 * Shows SMS alerts while the sensor is started: onCreate registers an SmsReceiver with
 * SmsRegistry, and onDestroy removes it. The sensor counts as unavailable whenever AppSettings
 * reports missing permissions, which makes BaseSensor.updateState stop it. Type-1 messages of
 * category 0 pass through the shared RateLimiter before alerting, while type-2 messages always
 * alert.
 */
package app.sensor;

import alerts.SmsAlertItem;
import android.Manifest;
import androidx.annotation.NonNull;
import app.AppContext;
import boot.AppSettings;
import logging.TaggedLogger;
import messages.SmsListener;
import sms.SmsMessage;
import messages.SmsRegistry;

public class SmsSensor extends BaseSensor {

    public static SmsSensor instance;

    public final TaggedLogger environment4;
    public final String tag4;
    public final AppSettings permissions;

    public final SmsReceiver smsReceiver;
    public AppContext context;
    public RateLimiter rateLimiter;

    /**
     * A call whose isProtectionEnabled differs from the current instance's allowed flag replaces
     * the instance, because allowed is fixed at construction.
     */
    public static synchronized SmsSensor getInstance(boolean isProtectionEnabled) {
        if (instance == null) instance = new SmsSensor(isProtectionEnabled);
        if (isProtectionEnabled != instance.isAllowed()) {
            resetInstance();
            instance = new SmsSensor(isProtectionEnabled);
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public SmsSensor(boolean isProtectionEnabled) {
        super(
                isProtectionEnabled,
                new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS});
        this.environment4 = TaggedLogger.getInstance();
        this.tag4 = environment4.tagFor(this);
        this.permissions = AppSettings.getInstance();
        this.smsReceiver = new SmsReceiver();
    }

    @Override
    public void onDestroy(AppContext context) {
        SmsRegistry.unregister(AppContext.requireInstance(), smsReceiver);
        this.context = null;
    }

    @Override
    public synchronized void onCreate(AppContext context) {
        // Uses the global AppContext rather than the argument. rateLimiter is set before the
        // receiver is registered because the receiver's type-1 branch reads it.
        this.context = AppContext.requireInstance();
        this.rateLimiter = RateLimiter.getInstance(this.context);
        SmsRegistry.register(this.context, smsReceiver);
    }

    @Override
    public boolean isUnavailable() {
        return !permissions.hasPermissions();
    }

    public class SmsReceiver implements SmsListener {
        @Override
        public void onSms(@NonNull SmsMessage sms) {
            environment4.debug(tag4, "onSms");
            switch (sms.getType()) {
                case 1:
                    int category = sms.getCategory();
                    // Category is checked first, so only category-0 messages are recorded in the
                    // rate limiter.
                    if (category == 0 && !rateLimiter.isRateLimited(sms)) {
                        final SmsAlertItem alertItem = new SmsAlertItem(sms);
                        alertItem.show();
                    }
                    break;
                case 2:
                    // Type 2 skips both the category check and the rate limit.
                    final SmsAlertItem alertItem = new SmsAlertItem(sms);
                    alertItem.show();
                    break;
            }
        }
    }
}

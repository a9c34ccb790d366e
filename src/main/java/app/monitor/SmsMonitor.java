/*
 * Turns SMS messages delivered by SmsRegistry into LMB_SMS_RECEIVED or LMB_SMS_SENT events. The
 * events carry derived features of the message, such as lengths, word count, body minhash, URLs,
 * address traits and carrier, but not the body text. register must run before messages arrive,
 * because it fills appSenderTracker and screenMonitor, which sent-message events read.
 * refreshFilters keeps the monitor disabled while AppSettings has SMS monitoring turned off.
 */
package app.monitor;

import android.Manifest;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.permissions.PermissionMonitor;
import app.screen.ScreenStateMonitor;
import boot.AppSettings;
import control.ControlStageConfig;
import logging.TaggedLogger;
import sms.SmsMessage;
import messages.SmsRegistry;

import java.util.Arrays;
import java.util.HashSet;

public class SmsMonitor extends AbstractNotificationListener {
    public static SmsMonitor instance;

    public final TaggedLogger logger = TaggedLogger.getInstance();
    public final SmsListener smsListener = new SmsListener();
    public final AppSettings appSettings = AppSettings.getInstance();

    public PermissionMonitor appSenderTracker;
    public ScreenStateMonitor screenMonitor;

    public SmsMonitor() {
        super(new HashSet<EventType>(Arrays.asList(
                EventType.LMB_SMS_RECEIVED,
                EventType.LMB_SMS_SENT)),
                new String[] {
                        Manifest.permission.READ_SMS,
                        Manifest.permission.RECEIVE_SMS,
                });
    }

    @Override
    public void refreshFilters(@NonNull ControlStageConfig settingsStore, @NonNull CleanState cleanState) {
        // When SMS monitoring is off, the base refresh is skipped entirely, so stored
        // configuration cannot re-enable the monitor.
        if (!appSettings.isSmsMonitoringEnabled()) {
            setEnabled(false);
            return;
        }
        super.refreshFilters(settingsStore, cleanState);
    }

    @NonNull
    public static synchronized SmsMonitor getInstance() {
        if (instance == null) {
            instance = new SmsMonitor();
        }
        return instance;
    }

    public final void buildSmsEvent(SmsMessage sms) {
        // While inactive, incoming messages are dropped without building an event.
        if (isActive()) {
            // message type 1 is an incoming message, anything else is treated as sent
            final EventType eventType = (sms.getMessageType() == 1) ?
                    EventType.LMB_SMS_RECEIVED : EventType.LMB_SMS_SENT;

            // The message address becomes the event's subject argument; the current default SMS
            // package is attached to every event.
            final AppEvent event = new AppEvent(eventType, sms.getAddress())
                    .put(EventField.INTEGER_SOURCE, sms.getSource())
                    .put(EventField.ARRAY_URLS, sms.getUrls())
                    .put(EventField.INTEGER_SMS_BODY_LENGTH, sms.getBodyLength())
                    .put(EventField.INTEGER_SMS_BODY_WORD_COUNT, sms.getBodyWordCount())
                    .put(EventField.ARRAY_SMS_BODY_MINHASH, sms.getBodyMinhash())
                    .put(EventField.LONG_SMS_BODY_MINHASH_CRC, sms.getBodyMinhashCrc())
                    .put(EventField.INTEGER_SMS_ADDRESS_LENGTH, sms.getAddressLength())
                    .put(EventField.BOOLEAN_SMS_ADDRESS_HAS_ALPHA, sms.hasAlphaAddress())
                    .put(EventField.STRING_SMS_ADDRESS_COUNTRY_CODE, sms.getCountryCode())
                    .put(EventField.STRING_SMS_CARRIER_NAME, sms.getCarrierName())
                    .put(EventField.STRING_SMS_CARRIER_ID, sms.getCarrierId())
                    .put(EventField.STRING_APP, DefaultSmsMonitor.getInstance().getCurrentSmsPackage());

            // Sent messages additionally carry screen state, the apps tracked by PermissionMonitor
            // and the time of the last default-SMS-app change.
            if (eventType == EventType.LMB_SMS_SENT) {
                event.put(EventField.BOOLEAN_IS_SCREEN_ON, screenMonitor.isScreenOnAndUnlocked());
                event.put(EventField.ARRAY_SMS_SENDER_APPS, appSenderTracker.toJsonArray());
                event.put(EventField.LONG_DEFAULT_SMS_APP_REAL_TIME, DefaultSmsMonitor.getInstance().getChangeTime());
            }
            else if (eventType == EventType.LMB_SMS_RECEIVED) {
                final int otpCodeLength = sms.getOtpCodeLength();
                // The OTP flag is derived from the length alone: a length of 6 gives true with 6,
                // and 0 gives false with 0.
                event.put(EventField.BOOLEAN_IS_OTP, otpCodeLength > 0);
                event.put(EventField.INTEGER_OTP_CODE_LENGTH, otpCodeLength);
            }

            dispatch(event);
        }
    }

    @Override
    public void onDestroy(AppContext context) {
        SmsRegistry.unregister(context, smsListener);
    }

    @Override
    public synchronized void onCreate(AppContext context) {
        appSenderTracker = PermissionMonitor.getInstance(context);
        SmsRegistry.register(context, smsListener);
        screenMonitor = ScreenStateMonitor.getInstance(context);
    }

    /**
     * One listener object per monitor, so unregister removes exactly the callback that register
     * added; it forwards each message to the enclosing monitor.
     */
    public class SmsListener implements messages.SmsListener {
        @Override
        public void onSms(SmsMessage message) {
            buildSmsEvent(message);
        }
    }
}

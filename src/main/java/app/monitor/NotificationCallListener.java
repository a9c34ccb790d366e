/*
 * Watches call-category notifications from one hard-coded package and turns them into
 * LMB_NOTIF_CALL events that describe call stages. While connected, the posted, second-posted and
 * removed callbacks enqueue notifications on a NotificationChecker work queue. Its process step
 * calls buildEventForCall and dispatches non-null events through the base class. currentState
 * persists across notifications and decides which stage event may come next, so a repeat of the
 * same stage yields nothing. onServiceCreate and onServiceDestroy register, unregister and stop
 * the queue.
 */
package app.monitor;

import android.app.Notification;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.notification.NotificationInfo;
import app.notification.NotificationListener;
import app.notification.NotificationListeners;
import app.notification.SensorListener;
import boot.BaseWorkQueue;
import phone.PhoneCountryCodes;
import reporting.ErrorReporter2;
import logging.TaggedLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationCallListener extends AbstractNotificationListener implements NotificationListener, SensorListener {
    public static NotificationCallListener instance = null;

    /**
     * Set by onServiceCreate and cleared by onServiceDestroy, not by the connection callbacks;
     * enqueueing happens only while it is true.
     */
    public boolean connected = false;
    public AppContext context;

    public final ErrorReporter2 errorReporter3;
    public final TaggedLogger logger6 = TaggedLogger.getInstance();

    public final NotificationChecker checker;

    /**
     * Handles each queued notification in process, which may dispatch a call event;
     * onServiceDestroy stops it.
     */
    public class NotificationChecker extends BaseWorkQueue<NotificationInfo> {
        public NotificationChecker(@NonNull AppContext appContext) {
            super(appContext, "NotificationChecker", true, 200, 10);
        }

        @Override
        public void process(AppContext appContext, NotificationInfo notification) {
            //if it is a call
            final AppEvent event = buildEventForCall(notification);
            if (event != null) {
                dispatch(event);
            }
        }
    };

    @NonNull
    public static synchronized NotificationCallListener getInstance() {
        if (instance == null) {
            instance = new NotificationCallListener(
                    ErrorReporter2.getInstance(),
                    TaggedLogger.getInstance(),
                    AppContext.requireInstance());
        }
        return instance;
    }

    public NotificationCallListener(@NonNull ErrorReporter2 reporter,
                                    @NonNull TaggedLogger logger,
                                    @NonNull AppContext context) {
        super(new HashSet<>(Arrays.asList(EventType.LMB_NOTIF_CALL)));

        this.context = context;

        this.errorReporter3 = reporter;

        // Starts at callState (0), which differs from every named stage, so the first matching
        // stage event can fire.
        this.currentState = callState;

        checker = new NotificationChecker(AppContext.requireInstance());
    }

    /**
     * Enqueue failures are reported instead of propagating into the notification callback.
     */
    private void dispatchToChecker(NotificationInfo info) {
        try {
            checker.enqueue(info);
        } catch (Exception e) {
            errorReporter3.report(e);
        }
    }

    /**
     * Returns null unless the channel starts with channelPrefix, the action count reaches
     * minUiButtons and every flag in flags is set. The event carries the given type and the action
     * count. A title with no phone-number match is treated as a contact and its length recorded.
     * Otherwise the event gets the match's country code (when found) and the match's length
     * without spaces.
     */
    public final AppEvent buildEvent(@NonNull NotificationInfo notification,
                                     @NonNull String channelPrefix,
                                     int minUiButtons,
                                     int[] flags,
                                     int  type) {
        final String channel = notification.getChannelId();
        if (channel == null) {
            return null;
        }

        if (!channel.startsWith(channelPrefix)) {
            return null;
        }

        final Notification.Action[] buttons = notification.getActions();
        int numButtons = buttons != null ? buttons.length : 0;
        if (numButtons < minUiButtons) {
            return null;
        }

        // every required flag must be set
        final int notificationFlags = notification.getFlags();
        for (int flag : flags) {
            // Each flag is tested whole: if notificationFlags lacks FLAG_NO_CLEAR, the AND yields
            // 0, which differs from the flag, so the notification is rejected.
            if ((notificationFlags & flag) != flag) {
                return null;
            }
        }

        final AppEvent event = new AppEvent(EventType.LMB_NOTIF_CALL, notification.getPackageName());
        event.put(EventField.INTEGER_TYPE, type);
        event.put(EventField.INTEGER_UI_BUTTONS, (Integer) numButtons);

        final String title = notification.getTitle();
        if (title == null || title.isEmpty()) {
            return event;
        }

        // The pattern needs an optional plus, a digit, seven or more digits, spaces, dashes or
        // parentheses, and a final digit. Example: "+1 555 123 4567" matches in full, and removing
        // its three spaces leaves 12 characters for INTEGER_TITLE_LENGTH. Dashes and parentheses
        // stay in the count.
        final Pattern r = Pattern.compile(phoneNumberRegex);
        final Matcher m = r.matcher(title);
        if (!m.find()) {
            event.put(EventField.BOOLEAN_IS_CONTACT, true);
            event.put(EventField.INTEGER_TITLE_LENGTH, title.length());
            return event;
        }

        String number = m.group();
        String countryCode = PhoneCountryCodes.getCountryCode(number);
        if (countryCode != null) {
            event.put(EventField.STRING_SMS_ADDRESS_COUNTRY_CODE, countryCode);
        }

        event.put(EventField.BOOLEAN_IS_CONTACT, false);
        number = number.replace(" ", "");
        event.put(EventField.INTEGER_TITLE_LENGTH, number.length());

        return event;
    }

    public final AppEvent buildSilentEvent(@NonNull NotificationInfo notification) {
        // Same channel and flag criteria as buildSilentSecondEvent; only the recorded type differs
        // (typeSilent instead of typeSilentSecond).
        return buildEvent(notification,
                "silent_notifications_",
                typeAlerting,
                new int[] {
                        Notification.FLAG_NO_CLEAR,
                        Notification.FLAG_ONGOING_EVENT,
                        Notification.FLAG_FOREGROUND_SERVICE },
                typeSilent);
    }

    public final AppEvent buildSilentSecondEvent(@NonNull NotificationInfo notification) {
        return buildEvent(notification,
                "silent_notifications_",
                typeAlerting,
                new int[] {
                        Notification.FLAG_NO_CLEAR,
                        Notification.FLAG_ONGOING_EVENT,
                        Notification.FLAG_FOREGROUND_SERVICE },
                typeSilentSecond);
    }

    public final AppEvent buildChatEvent(@NonNull NotificationInfo notification) {
        // The chat channel requires only FLAG_AUTO_CANCEL.
        return buildEvent(notification,
                "individual_chat_defaults_",
                typeAlerting,
                new int[] {
                        Notification.FLAG_AUTO_CANCEL },
                typeChat);
    }

    public AppEvent buildVoipEvent(@NonNull NotificationInfo notification) {
        // Requires both the high-priority and ongoing flags on a channel with the voip prefix.
        return buildEvent(notification,
                "voip_notification_",
                typeAlerting,
                new int[] {
                        Notification.FLAG_HIGH_PRIORITY,
                        Notification.FLAG_ONGOING_EVENT },
                typeVoip);
    }

    @Override
    public void onNotificationPosted(NotificationInfo info) {
        if (connected) {
            dispatchToChecker(info);
        }
    }

    @Override
    public void onNotificationPosted2(NotificationInfo info) {
        if (connected) {
            dispatchToChecker(info);
        }
    }

    @Override
    public void onNotificationRemoved(NotificationInfo info) {
        if (connected) {
            dispatchToChecker(info);
        }
    }

    @Override
    public void onNotificationRemoved2(NotificationInfo info) {
    }

    public AppEvent buildEventForCall(NotificationInfo n) {
        //do not process if this is not a whatsapp call
        if (!isWhatsAppCall(n)) {
            return null;
        }

        final int slot = n.getSlot();
        if (slot == 1) {
            return buildCallEvent(n);
        }

        if (slot == 0) {
            return buildSilentFallbackEvent(n);
        }

        return null;
    }

    /**
     * Tries voip, then second silent, then chat. A matching builder emits only when currentState
     * is not already its stage, and then moves currentState there. Example: from 0, a voip-channel
     * notification moves to stateIdle and emits. The same notification again still matches voip,
     * but the state is already stateIdle, and the other builders need other prefixes, so null is
     * returned.
     */
    public final AppEvent buildCallEvent(@NonNull NotificationInfo n) {
        AppEvent event = buildVoipEvent(n);
        if (event != null && currentState != stateIdle) {
            currentState = stateIdle;
            return event;
        }

        event = buildSilentSecondEvent(n);
        if (event != null && currentState != stateRinging) {
            currentState = stateRinging;
            return event;
        }

        event = buildChatEvent(n);
        if (event != null && currentState != stateAnswered) {
            currentState = stateAnswered;
            return event;
        }

        return null;
    }

    /**
     * A silent-channel notification on slot 0 ends the call only while ringing, moving
     * currentState to stateEnded. Further slot-0 notifications then give null until a slot-1
     * second-silent notification sets stateRinging again.
     */
    public final AppEvent buildSilentFallbackEvent(@NonNull NotificationInfo n) {
        final AppEvent event = buildSilentEvent(n);
        if ((event != null) && (currentState == stateRinging)) {
            currentState = stateEnded;
            return event;
        }

        return null;
    }

    @Override
    public void onServiceDestroy(AppContext appContext) {
        logger6.debug(tag, "onDestroy");
        // Cleared first so callbacks that arrive during teardown are not enqueued on the stopping
        // checker.
        this.connected = false;
        NotificationListeners.removeNotificationListener(this);
        NotificationListeners.removeServiceListener(this);

        // Stopped only after both listeners are removed, so no new notifications are expected to
        // arrive for it.
        checker.stop();
    }

    @Override
    public void onDisconnected() {
        // ignore
    }

    @Override
    public void onConnected() {
        // ignore
    }

    @Override
    public void onServiceCreate(final AppContext appContext) {
        logger6.debug(tag, "onServiceCreate");
        // Set before registering, so notifications delivered right after registration are already
        // enqueued.
        this.connected = true;
        NotificationListeners.addNotificationListener(this);
        NotificationListeners.addServiceListener(this);
    }

    @Override
    public boolean isInitialized() {
        // the sensor is 'initialized' when the notification listener is available
        return connected;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    public int currentState;

    /**
     * Passed as the minimum action count to every builder rather than recorded as an event type.
     */
    public static int typeAlerting = 1;
    public static int typeVoip = 1;
    public static int typeSilentSecond = 2;
    public static int typeChat = 3;
    public static int typeSilent = 4;

    //REGEX FOR PHONE NUMBER
    public static String phoneNumberRegex = "\\+?\\d[\\d\\s\\-()]{7,}\\d";

    /**
     * Initial stage value; stateIdle through stateEnded are the stages set by buildCallEvent and
     * buildSilentFallbackEvent.
     */
    public static int callState = 0;
    public static int stateIdle = 1;
    public static int stateRinging = 2;
    public static int stateAnswered = 3;
    public static int stateEnded = 4;

    /**
     * True only for a non-null notification from the hard-coded package whose category equals
     * Notification.CATEGORY_CALL; a null category gives false.
     */
    public final boolean isWhatsAppCall(NotificationInfo n) {
        if (n == null) {
            return false;
        }

        final String pkg = n.getPackageName();
        if (pkg == null || !pkg.equals("com.whatsapp")) {
            return false;
        }

        final String category = n.getCategory();
        return Notification.CATEGORY_CALL.equals(category);
    }
    //////////////////////////////////////////////////////////////////////////////
}

/*
 * Turns the notification of a chat message from an RCS app into the SMS it stands for: received
 * (type 1, direction 1), seen through a notification (category 2), from the sender the title
 * names, with the notification's full text (the big text when there is one), over RCS.
 */
package messages;

import androidx.annotation.NonNull;

import java.util.Collections;

import app.notification.NotificationInfo;
import phone.PhoneCountryCodes;
import sms.SmsMessage;

public final class NotificationConverter {
    public static final int TYPE_INBOX = 1;
    public static final int CATEGORY_NOTIFICATION = 2;
    public static final int DIRECTION_RECEIVED = 1;

    private NotificationConverter() {
    }

    @NonNull
    public static SmsMessage convert(@NonNull NotificationInfo notification) {
        String sender = notification.getTitle() != null ? notification.getTitle() : "";
        String bigText = notification.getBigText();
        String text = bigText != null && !bigText.isEmpty() ? bigText
                : notification.getText() != null ? notification.getText() : "";
        return new SmsMessage(TYPE_INBOX, CATEGORY_NOTIFICATION, DIRECTION_RECEIVED, notification.getPackageName(), sender,
                PhoneCountryCodes.getCountryCode(sender), Collections.<String>emptySet(), text, null, true,
                notification.getTimestamp());
    }
}

/*
 * Receiver of the SMS messages SmsRegistry hands out, one call per message.
 */
package messages;

import androidx.annotation.NonNull;

import sms.SmsMessage;

public interface SmsListener {
    void onSms(@NonNull SmsMessage sms);
}

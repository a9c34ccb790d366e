/*
 * One recipient number of an SMS, with the message it belongs to; equal when the number is.
 */
package recipients;

import androidx.annotation.NonNull;

import sms.SmsMessage;

public class SmsRecipient {
    @NonNull
    public final String number;
    @NonNull
    public final SmsMessage sms;

    public SmsRecipient(@NonNull String number, @NonNull SmsMessage sms) {
        this.number = number;
        this.sms = sms;
    }

    @NonNull
    public String getNumber() {
        return number;
    }

    @NonNull
    public SmsMessage getSms() {
        return sms;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SmsRecipient && number.equals(((SmsRecipient) o).number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }
}

/*
 * Number check for one recipient of an SMS: the recipient's number, with the message's direction
 * ("dir") and the SMS app that holds it ("pkg").
 */
package phonecheck;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import app.AppContext;
import errors.ErrorReporter;
import phone.PhoneCountryCodes;
import recipients.SmsRecipient;
import sms.SmsMessage;

public class PhoneRequest extends PhoneRequestBase {
    @NonNull
    public final SmsMessage sms;

    public PhoneRequest(@NonNull AppContext context, @NonNull SmsRecipient recipient, @NonNull SmsMessage sms, boolean includeGuid) {
        super(recipient.getNumber(), PhoneCountryCodes.getCountryCode(recipient.getNumber()), includeGuid);
        this.sms = sms;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("dir", sms.getDirection());
            json.putOpt("pkg", sms.getPackageName());
        } catch (JSONException ex) {
            ErrorReporter.getInstance().report(ex);
        }
        return json;
    }
}

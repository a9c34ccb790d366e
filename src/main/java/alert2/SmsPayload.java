/*
 * Message payload for an SmsMessage that can also send the sender number and always adds a nested
 * sms object. The SIM slot comes from the message and the rcs flag from the caller, not the fixed
 * defaults used by the other MessagePayload constructors.
 */
package alert2;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import app.AppContext;

import reporting.ErrorReporter2;

import sms.SmsMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * See {@link MessagePayload}
 */
public final class SmsPayload extends MessagePayload {
    public final boolean includeNumber;
    @NonNull
    public final SmsMessage source2;

    public SmsPayload(
            @NonNull final AppContext context,
            @NonNull final String recordId,
            @NonNull final SmsMessage source,
            @NonNull final LambadaUrl url,
            final boolean includeNumber,
            final boolean rcs,
            final boolean isSync
    ) {
        super(context,
                recordId,
                source.getUuid(),
                source.getPackageName(),
                source.getText(),
                url,
                source.getUrls().size(),
                rcs,
                isSync,
                source.getSimSlotIndex()
        );
        this.includeNumber = includeNumber;
        // The source is kept for buildTextJson, which reads the number, country code and type from
        // it.
        this.source2 = source;
    }

    @NonNull
    @Override
    public JSONObject buildTextJson() {
        JSONObject r = super.buildTextJson();
        try {
            if (includeNumber) {
                // putNumber returns the same object, so the reassignment keeps r pointing at the
                // one JSON being built.
                r = putNumber(r, source2.getNumber(), source2.getCountryCode());
            }

            final JSONObject smsJson = new JSONObject();
            // is_notif is true only when getType() returns 2.
            smsJson.put("is_notif", source2.getType() == 2);
            // This step shares the try with putNumber, so a JSONException there also skips the sms
            // object.
            r.put("sms", smsJson);
        } catch (final JSONException e) {
            ErrorReporter2.getInstance().report(e);
        }
        return r;
    }
}

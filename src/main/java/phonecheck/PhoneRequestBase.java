/*
 * Base of the number-check requests (endpoint lambada/android/scam_alert/nr): the common report
 * fields, the number asked about ("nr") and its country calling code ("cc"). Without the device id
 * (includeGuid false) the report's "_id" is left out.
 */
package phonecheck;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import app.report.ReportRequest;
import errors.ErrorReporter;

public abstract class PhoneRequestBase extends ReportRequest {
    @NonNull
    public final String number;
    @Nullable
    public final String countryCode;
    public final boolean includeGuid;

    public PhoneRequestBase(@NonNull String number, @Nullable String countryCode, boolean includeGuid) {
        super();
        this.number = number;
        this.countryCode = countryCode;
        this.includeGuid = includeGuid;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            if (!includeGuid) json.remove("_id");
            json.put("nr", number);
            json.putOpt("cc", countryCode);
        } catch (JSONException ex) {
            ErrorReporter.getInstance().report(ex);
        }
        return json;
    }
}

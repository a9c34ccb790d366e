/*
 * URL check request (endpoint lambada/android/scam_alert/url) for a URL found in an SMS: the common
 * URL report fields for that one URL, sent as seen when the URL had waited for a connection
 * ("offline"), plus the fields the alert item adds ("extras", when it has any). Without the device
 * id (includeGuid false) the report's "_id" is left out.
 */
package urlreport;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import app.AppContext;
import app.report.LambadaUrlReport;
import errors.ErrorReporter;

public class SmsUrlReport extends LambadaUrlReport {
    public final boolean includeGuid;
    @Nullable
    public final JSONObject extras;

    public SmsUrlReport(@NonNull AppContext context, @NonNull LambadaSmsUrl url, boolean includeGuid, @Nullable JSONObject extras) {
        super(context, null, url, 1, UUID.randomUUID(), url.getStatus() == LambadaUrl.STATUS_NO_CONNECTION);
        this.includeGuid = includeGuid;
        this.extras = extras;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        if (!includeGuid) json.remove("_id");
        try {
            json.putOpt("extras", extras);
        } catch (JSONException ex) {
            ErrorReporter.getInstance().report(ex);
        }
        return json;
    }
}

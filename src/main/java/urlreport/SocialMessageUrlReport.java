/*
 * URL check request (endpoint lambada/android/scam_alert/url) for a URL found in a chat message: the common URL
 * report fields for that one URL, sent as seen when the URL had waited for a connection ("offline").
 * Without the device id (includeGuid false) the report's "_id" is left out.
 */
package urlreport;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;

import org.json.JSONObject;

import java.util.UUID;

import app.AppContext;
import app.report.LambadaUrlReport;

public class SocialMessageUrlReport extends LambadaUrlReport {
    public final boolean includeGuid;

    public SocialMessageUrlReport(@NonNull AppContext context, @NonNull LambadaSocialMessageUrl url, boolean includeGuid) {
        super(context, null, url, 1, UUID.randomUUID(), url.getStatus() == LambadaUrl.STATUS_NO_CONNECTION);
        this.includeGuid = includeGuid;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        if (!includeGuid) json.remove("_id");
        return json;
    }
}

/*
 * Sends the cloud the results it asked to keep: for a URL whose check named a record ("_id") the
 * record id, the URL and where it was found go to the matching submit endpoint (SMS URLs to
 * submit/sms, notification and chat-message URLs to submit/conv). The notifying variants also pass
 * whether the cloud should emit the record ("notify"). Without includeGuid the device id is left
 * out. A send counts as done when the cloud answered.
 */
package submission;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.velroro.InternetConnectionException;
import com.lantavia.zenlavex.alerts.data.urls.LambadaNotificationUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import org.json.JSONException;
import org.json.JSONObject;

import app.AppContext;
import app.report.ReportRequest;
import cloudapi.CloudClient;
import cloudapi.DeduplicationPolicy;
import logging.TaggedLogger;
import reporting.ErrorReporter2;
import telsafen.ApiEndpoints;
import zenlavex.submit.ScanResultManager;

public class AlertSender {
    public final AppContext context;
    public final CloudClient client;
    public final ScanResultManager scanResultManager;
    public final ErrorReporter2 errorReporter;
    public final TaggedLogger logger;

    public AlertSender(@NonNull AppContext context, @NonNull CloudClient client, @NonNull ScanResultManager scanResultManager,
                       @NonNull ErrorReporter2 errorReporter, @NonNull TaggedLogger logger) {
        this.context = context;
        this.client = client;
        this.scanResultManager = scanResultManager;
        this.errorReporter = errorReporter;
        this.logger = logger;
    }

    public boolean persistSms(@NonNull LambadaSmsUrl url, @NonNull String mongoId, boolean includeGuid) {
        return send(ApiEndpoints.smsSubmitEndpoint, url, mongoId, null, includeGuid);
    }

    public boolean persistNotification(@NonNull LambadaNotificationUrl url, @NonNull String mongoId, boolean includeGuid) {
        return send(ApiEndpoints.convSubmitEndpoint, url, mongoId, null, includeGuid);
    }

    public boolean persistSocialMessage(@NonNull LambadaSocialMessageUrl url, @NonNull String mongoId, boolean includeGuid) {
        return send(ApiEndpoints.convSubmitEndpoint, url, mongoId, null, includeGuid);
    }

    public boolean persistAndNotifySms(@NonNull LambadaSmsUrl url, @NonNull String mongoId, boolean shouldEmit, boolean includeGuid) {
        return send(ApiEndpoints.smsSubmitEndpoint, url, mongoId, shouldEmit, includeGuid);
    }

    public boolean persistAndNotifyNotification(@NonNull LambadaNotificationUrl url, @NonNull String mongoId, boolean shouldEmit, boolean includeGuid) {
        return send(ApiEndpoints.convSubmitEndpoint, url, mongoId, shouldEmit, includeGuid);
    }

    public boolean persistAndNotifySocialMessage(@NonNull LambadaSocialMessageUrl url, @NonNull String mongoId, boolean shouldEmit, boolean includeGuid) {
        return send(ApiEndpoints.convSubmitEndpoint, url, mongoId, shouldEmit, includeGuid);
    }

    public final boolean send(@NonNull DeduplicationPolicy endpoint, @NonNull LambadaUrl url, @NonNull String mongoId,
                              Boolean notify, boolean includeGuid) {
        try {
            return client.post(endpoint, new ResultRequest(url, mongoId, notify, includeGuid), false) != null;
        } catch (InternetConnectionException e) {
            return false;
        }
    }

    public static class ResultRequest extends ReportRequest {
        public final LambadaUrl url;
        public final String mongoId;
        public final Boolean notify;
        public final boolean includeGuid;

        public ResultRequest(@NonNull LambadaUrl url, @NonNull String mongoId, Boolean notify, boolean includeGuid) {
            this.url = url;
            this.mongoId = mongoId;
            this.notify = notify;
            this.includeGuid = includeGuid;
        }

        @NonNull
        @Override
        public JSONObject toJson() {
            JSONObject json = super.toJson();
            if (!includeGuid) json.remove("_id");
            try {
                json.put("id", mongoId);
                json.put("url", url.getUrl());
                json.put("source", url.getSource());
                json.putOpt("pkg", url.getPackageName());
                json.putOpt("notify", notify);
            } catch (JSONException e) {
                ErrorReporter2.getInstance().report(e);
            }
            return json;
        }
    }
}

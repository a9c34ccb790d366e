/*
 * Report for a single LambadaUrl: the source and package name come from the url, and toJson adds
 * the url string and whether it is excepted on top of UrlReport's JSON.
 */
package app.report;

import androidx.annotation.NonNull;

import app.AppContext;

import app.alerts.exceptions.ExceptedUrlStore;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import errors.ErrorReporter;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LambadaUrlReport extends UrlReport {
    public final LambadaUrl url;
    public final boolean excluded;

    public LambadaUrlReport(@NonNull AppContext appContext, String text, @NonNull LambadaUrl url, int urlCount,
                            @NonNull UUID uuid, boolean offline) {
        // This shorter constructor passes a null subId, the same as ReportRequest's no-argument
        // path.
        this(appContext, text, url, urlCount, uuid, offline, null);
    }

    public LambadaUrlReport(@NonNull AppContext appContext, String text, @NonNull LambadaUrl url, int urlCount,
                            @NonNull UUID uuid, boolean offline, Integer subId) {
        super(appContext, text, url.getSource(), url.getPackageName(), urlCount, uuid, offline, subId);
        this.url = url;
        // The url is checked once, at construction, so adding it to ExceptedUrlStore or removing
        // it later does not change exc in this report.
        this.excluded = ExceptedUrlStore.getInstance(appContext).isUrlExcepted(url);
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject mainJson = super.toJson();

        try {
            mainJson.put("url", url.getUrl());
            mainJson.put("exc", excluded);
        } catch (JSONException ex) {
            ErrorReporter.getInstance().report(ex);
        }

        return mainJson;
    }
}

/*
 * Issues a throttled cloud request for the control stage configuration: the minimum interval
 * between requests comes from the config's control stage period, and each response is passed to
 * applyRemoteConfig. The period can itself arrive in a response, so one reply can change how often
 * later requests are allowed.
 */
package cyvaro;

import cloudapi.DeduplicationPolicy;
import cloudapi.DeduplicationStore;
import resources.R;

import androidx.annotation.NonNull;

import app.AppContext;

import cloud.rentarex.ThrottledRequest;

import org.json.JSONObject;

import zenlavex.status.ScanStatusInfo;

import telsafen.ApiEndpoints;

public class CyvaRoRequest extends ThrottledRequest {
    public final ZenlaVexConfig config;

    public CyvaRoRequest(@NonNull AppContext context, @NonNull ZenlaVexConfig config) {
        super(context);
        this.config = config;
    }

    public static boolean isEnabled2() {
        // Always true, so the isEnabled override never turns this request off.
        return true;
    }

    @Override
    @NonNull
    public DeduplicationStore buildRequest() {
        // A new ScanStatusInfo is built for the context on every call.
        return new ScanStatusInfo(context);
    }

    @Override
    @NonNull
    public String getEndpoint() {
        return context.getString(R.string.scamAlertServer);
    }

    @Override
    public long getMinInterval() {
        return config.getCyvaRoPeriod();
    }

    @Override
    @NonNull
    public DeduplicationPolicy getFormat() {
        return ApiEndpoints.cyvaRoEndpoint;
    }

    @Override
    public String getPath() {
        return "scam_alert_control_stage_deduplication_sp";
    }

    @Override
    public void handleResponse(JSONObject response) {
        config.applyRemoteConfig(response);
    }

    @Override
    public boolean isEnabled() {
        return isEnabled2();
    }
}

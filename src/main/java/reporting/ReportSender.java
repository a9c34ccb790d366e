/*
 * Keeps the telemetry metadata the host hands the scam-alert engine (ZenlaVexApi.sendReport, from
 * BelbeDexManager.setTelemetryMetadata: the session's metadata); the last one given is kept.
 */
package reporting;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ReportSender {
    public static ReportSender instance;

    public volatile JSONObject metadata;

    public static synchronized ReportSender getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new ReportSender();
        }
        return instance;
    }

    public void send(@NonNull JSONObject report) {
        this.metadata = report;
    }

    @Nullable
    public JSONObject getMetadata() {
        return metadata;
    }
}

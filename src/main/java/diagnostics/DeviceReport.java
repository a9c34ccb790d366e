/*
 * Captures device facts at construction and serializes them with toJson on top of the base
 * report's JSON. The facts are the Play Services version code, the accessibility flag from
 * ReportSender, screen size and density, plus caller-supplied hits and three hour counts. The
 * short constructor takes its dependencies from singletons, while the long one accepts them as
 * arguments. Nothing is read again after construction, so one report reflects one moment.
 */
package diagnostics;

import android.util.Pair;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.AppContext;
import app.vending.PlayStoreInfo;
import reporting.ErrorReporter2;
import reports.ReportSender;

public class DeviceReport extends BaseReport {
    public final ErrorReporter2 logger;
    public final JSONArray hits;
    public final long computeHours;
    public final long deviceHours;
    public final long labHours;
    public final int playServicesVersion;
    public final int width;
    public final int height;
    public final int density;
    public final boolean accessibilityEnabled;

    public DeviceReport(@NonNull AppContext context, @NonNull JSONArray hits, long computeHours, long deviceHours, long labHours) {
        this(
                context,
                hits,
                computeHours,
                deviceHours,
                labHours,
                PlayStoreInfo.getInstance(context),
                ReportSender.getInstance(),
                ErrorReporter2.getInstance()
        );
    }

    public DeviceReport(
            @NonNull AppContext context,
            @NonNull JSONArray hits,
            long computeHours,
            long deviceHours,
            long labHours,
            @NonNull PlayStoreInfo playStore,
            @NonNull ReportSender reportSender,
            @NonNull ErrorReporter2 logger
    ) {
        // Passes no node names to NodeFilterBase.
        super(null);
        this.logger = logger;
        this.hits = hits;
        this.computeHours = computeHours;
        this.deviceHours = deviceHours;
        this.labHours = labHours;
        this.playServicesVersion = playStore.getVersionCode();
        this.accessibilityEnabled = reportSender.isAccessibilityEnabled();

        // A null screen size gives 0x0 instead of failing. Both branches must assign, because
        // width and height are final.
        Pair<Integer, Integer> screenSize = context.getScreenSize();
        if (screenSize != null) {
            this.width = screenSize.first;
            this.height = screenSize.second;
        } else {
            this.width = 0;
            this.height = 0;
        }

        this.density = context.getDisplayDensity();
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject payload = super.toJson();

        // A JSONException stops the remaining puts. Keys already added stay, and the partial
        // payload is still returned after logging.
        try {
            payload.put("gpv", playServicesVersion);
            payload.put("acc", accessibilityEnabled);
            payload.put("w", width);
            payload.put("h", height);
            payload.put("den", density);
            // An empty hits array is left out, so the key is absent rather than [].
            if (hits.length() > 0) {
                payload.put("hits", hits);
            }

            payload.put("com_h", computeHours);
            payload.put("dev_h", deviceHours);
            payload.put("lab_h", labHours);
        } catch (JSONException e) {
            this.logger.report(e);
        }

        return payload;
    }
}

/*
 * Takes a snapshot of scam-alert status when constructed: which features ControlModeProvider
 * enables, whether accessibility is on, the sensor mask, the RcsAppRegistry health value, the
 * conversation mode code and the embedding state. toJson adds these to the base ReportRequest JSON
 * under short keys, and isDurationEnabled returns false for this report.
 */
package zenlavex.status;

import androidx.annotation.NonNull;

import app.AppContext;
import app.consent.ControlModeProvider;
import app.consent.Feature;
import app.report.ReportRequest;

import cyvaro.ZenlaVexConfig;

import reporting.ErrorReporter2;

import org.json.JSONException;
import org.json.JSONObject;

import rcs.RcsAppRegistry;

import reports.ReportSender;

import settings.ConfigManager;

public final class ScanStatusInfo extends ReportRequest {
    public final boolean belbeDex;
    public final boolean adProtection;
    public final boolean accessibilityOn;
    public final int sensors;
    public final long rcsHealth;
    public final int statusCode;
    @NonNull
    public final String embVersion;
    public final boolean embedded;
    public final String embModel;

    public ScanStatusInfo(@NonNull final AppContext pCtx) {
        super();

        final var cmp = ControlModeProvider.getInstance();
        belbeDex = cmp.isEnabled(Feature.CHAT_PROTECTION);
        adProtection = cmp.isEnabled(Feature.AD_PROTECTION);
        accessibilityOn = ReportSender.getInstance().isAccessibilityEnabled();
        sensors = ZenlaVexConfig.getInstance(pCtx).getSensorsMask();
        rcsHealth = RcsAppRegistry.getInstance().getHealth();

        final var config = ZenlaVexConfig.getInstance(pCtx);

        statusCode = config.getConversationMode().getCode();
        // embedded is true when the config flag is set or when ConfigManager has an entry. Only an
        // entry supplies embModel, which is otherwise null.
        var em = config.isMsgEmbeddingEnabled();
        final var entry = ConfigManager.getInstance(pCtx).getEntry();

        if (entry != null) {
            em = true;
            embModel = entry.getModel();
        } else {
            embModel = null;
        }

        embedded = em;
        // A fixed string, the same for every instance.
        embVersion = "1.1.42";
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        final var json = super.toJson();

        // cs is always true. A JSONException goes to ErrorReporter2, and the object is still
        // returned with the keys put before the failure; a null embModel leaves emb_model out.
        try {
            json.put("cs", true);
            json.put("cpe", belbeDex);
            json.put("ape", adProtection);
            json.put("acc", accessibilityOn);
            json.put("sensors", sensors);
            json.put("rcs_h", rcsHealth);
            json.put("emb", embedded);
            json.put("emb_model", embModel);
            json.put("emb_version", embVersion);
            json.put("conv_consent", statusCode);
        } catch (JSONException e) {
            ErrorReporter2.getInstance().report(e);
        }

        return json;
    }

    @Override
    public boolean isDurationEnabled() {
        return false;
    }
}

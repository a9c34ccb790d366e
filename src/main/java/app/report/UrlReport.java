/*
 * Adds URL scan details and a text analysis node to the report JSON. The constructor captures the
 * scanner's current session id. buildTextJson then runs a fresh TextAnalyzer over the message text
 * with that id to fill the text node.
 */
package app.report;

import androidx.annotation.NonNull;

import app.AppContext;

import boot.SettingsHolder;
import boot.TextAnalyzer;

import scan.SmsScanner;

import errors.ErrorReporter;

import keywords.KeywordStore;

import logging.TaggedLogger;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UrlReport extends ReportRequest {
    public final int urlCount;
    public final String packageName;
    public final String source;
    public final String text;
    public final UUID uuid;
    public int sessionId;
    public final boolean offline;
    public final AppContext appContext;

    public UrlReport(@NonNull AppContext appContext, String text, @NonNull String source,
                     @NonNull String packageName, int urlCount, @NonNull UUID uuid,
                     boolean offline, Integer subId) {
        // super(subId) runs first, so the settings, counters and country values are gathered
        // before any URL field here is assigned.
        super(subId);
        this.text = text;
        this.source = source;
        this.packageName = packageName;
        this.urlCount = urlCount;
        this.uuid = uuid;
        this.offline = offline;
        this.appContext = appContext;

        sessionId = SmsScanner.getInstance(appContext).getSessionId();
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject mainJson = super.toJson();

        try{
            mainJson.put("url_cnt", urlCount);
            mainJson.put("pkg", packageName);
            mainJson.put("source", source);
            mainJson.put("offline", offline);
            mainJson.put("s_uuid", uuid.toString());
            // When text is null, buildTextJson returns null and org.json's put with a null value
            // removes the key, so the report has no text entry.
            mainJson.put("text", buildTextJson());
        } catch (JSONException ex) {
            ErrorReporter.getInstance().report(ex);
        }

        return mainJson;
    }

    @NonNull
    public final TextAnalyzer createAnalyzer(@NonNull String text) {
        return new TextAnalyzer(
                KeywordStore.getInstance(),
                SettingsHolder.getInstance(),
                text,
                ErrorReporter.getInstance(),
                TaggedLogger.getInstance()
        );
    }

    public JSONObject buildTextJson() throws JSONException {
        if (text == null) {
            return null;
        }

        TextAnalyzer textAnalyzer = createAnalyzer(text);
        // The session id is set before getIc and getDc are read, so both values come from an
        // analyzer that carries the session id captured at construction.
        textAnalyzer.setSessionId(sessionId);

        JSONObject textResult = new JSONObject();
        textResult.put("ic", textAnalyzer.getIc());
        textResult.put("dc", textAnalyzer.getDc());

        return textResult;
    }
}

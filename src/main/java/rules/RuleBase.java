/*
 * Base of the JSON payloads sent to the cloud: every payload carries the SDK version and, when
 * given, the names of the parts it was built for. Subclasses add their own keys on top of toJson.
 */
package rules;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import startup.VersionProvider;

public abstract class RuleBase {
    public final VersionProvider versionProvider;
    public final String[] versions;

    public RuleBase(@NonNull VersionProvider versionProvider, String[] versions) {
        this.versionProvider = versionProvider;
        this.versions = versions;
    }

    public RuleBase(@NonNull VersionProvider versionProvider) {
        this(versionProvider, null);
    }

    @NonNull
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("v", versionProvider.getVersion());
            if (versions != null) {
                json.put("n", new JSONArray(java.util.Arrays.asList(versions)));
            }
        } catch (JSONException ignored) {
            // put only throws for non-finite numbers, which are never written here
        }
        return json;
    }
}

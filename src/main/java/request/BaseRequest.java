/*
 * Base of the scam alert cloud requests: every body names the component's version ("ver") and the
 * keys the observer exports ("keys"); subclasses add their own fields to toJson's object.
 */
package request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cloudapi.DeduplicationStore;
import sdk.VersionInfo;

public abstract class BaseRequest implements DeduplicationStore {
    @NonNull
    public final VersionInfo versionInfo;
    @NonNull
    public final String[] keys;

    public BaseRequest(@NonNull VersionInfo versionInfo, @Nullable String[] keys) {
        this.versionInfo = versionInfo;
        this.keys = keys != null ? keys : new String[0];
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ver", versionInfo.getVersion());
            JSONArray keyArray = new JSONArray();
            for (String key : keys) {
                keyArray.put(key);
            }
            json.put("keys", keyArray);
        } catch (JSONException ignored) {
            // Both values are strings, which put always accepts.
        }
        return json;
    }
}

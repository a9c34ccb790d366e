/*
 * A request body for the cloud: the JSON object posted to an endpoint.
 */
package cloudapi;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface DeduplicationStore {
    @NonNull
    JSONObject toJson();
}

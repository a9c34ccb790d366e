/*
 * Base class for cloud clients that share an app context and the settings singleton. sendRequest
 * builds a CloudRequest from the stored context and the query, then runs it under the given
 * deduplication policy and store.
 */
package app.cloud;

import cloudapi.DeduplicationPolicy;
import cloudapi.DeduplicationStore;

import alert.CachedAlert;

import androidx.annotation.NonNull;

import app.AppContext;

import boot.AppSettings;

import com.lantavia.lambada.shared.velroro.InternetConnectionException;

import logging.TaggedLogger;

import org.json.JSONObject;

public abstract class CloudClient<S extends CachedAlert> {

    public final TaggedLogger logger = TaggedLogger.getInstance();
    public final String logTag = this.logger.tagFor(this);

    public final AppContext config;
    public final AppSettings preferences;

    public CloudClient(@NonNull AppContext config) {
        this.config = config;
        this.preferences = AppSettings.getInstance();
    }

    @NonNull
    public AppContext getConfig() {
        return this.config;
    }

    public JSONObject sendRequest(@NonNull DeduplicationStore store, @NonNull DeduplicationPolicy policy, @NonNull String query, boolean batchedRequest) {
        // A new request object is built for every call, so each call runs the request
        // independently.
        cloudapi.CloudClient cloudClient = cloudapi.CloudClient.create(this.config, query, batchedRequest);

        try {
            return cloudClient.post(policy, store, false);
        } catch (InternetConnectionException e) {
            this.logger.errorWithCause(this.logTag, "No internet connection", e);
            return null;
        }
    }
}

/*
 * Supplies a fixed name string as a deduplication policy for cloud requests.
 */
package app.model;

import cloudapi.DeduplicationPolicy;

public class LatestEmbedderEndpoint implements DeduplicationPolicy {

    @Override
    public String getName() {
        return "lambada/android/dscembedder/get-latest";
    }
}

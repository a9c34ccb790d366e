/*
 * Base of the cloud's answers to scam alert checks: the JSON body, or none when the request gave no
 * answer, which counts as failed. A body with an "error" key is failed as well.
 */
package com.lantavia.zenlavex.velroro;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ZenlaVexScanResponse {
    @Nullable
    public final JSONObject body;

    public ZenlaVexScanResponse(@Nullable JSONObject body) {
        this.body = body;
    }

    public boolean isFailed() {
        return body == null || body.has("error");
    }
}

/*
 * The cloud's verdict on an ad (endpoint lambada/android/ad): clean unless "threat" is true.
 */
package com.lantavia.zenlavex.velroro;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class AdCheckerResponse extends ZenlaVexScanResponse {
    public AdCheckerResponse(@Nullable JSONObject body) {
        super(body);
    }

    /** Null when the cloud gave no answer (AdChecker.performCheck counts that as a failure). */
    @Nullable
    public static AdCheckerResponse fromJson(@Nullable JSONObject body) {
        return body == null ? null : new AdCheckerResponse(body);
    }

    public boolean isClean() {
        return body == null || !body.optBoolean("threat", false);
    }
}

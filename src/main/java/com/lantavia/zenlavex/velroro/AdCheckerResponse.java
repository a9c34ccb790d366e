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

    public boolean isClean() {
        return body == null || !body.optBoolean("threat", false);
    }
}

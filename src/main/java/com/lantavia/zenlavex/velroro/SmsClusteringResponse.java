/*
 * The cloud's SMS clustering result for a message (the "cluster" object of a URL check answer):
 * whether the message belongs to a known scam campaign, and the raw object.
 */
package com.lantavia.zenlavex.velroro;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class SmsClusteringResponse {
    @NonNull
    public final JSONObject json;

    public SmsClusteringResponse(@NonNull JSONObject json) {
        this.json = json;
    }

    public boolean isDetected() {
        return json.optBoolean("detected", false);
    }

    @NonNull
    @Override
    public String toString() {
        return json.toString();
    }
}

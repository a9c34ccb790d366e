/*
 * The cloud's verdict on one phone number (endpoint lambada/android/scam_alert/nr): "threat" whether
 * the number is known to be dangerous and "status" the threat kinds. The empty verdict (no request
 * made) is a failed one.
 */
package com.lantavia.zenlavex.velroro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PhoneCheckerResponse extends ZenlaVexScanResponse {

    public PhoneCheckerResponse() {
        this(null);
    }

    public PhoneCheckerResponse(@Nullable JSONObject body) {
        super(body);
    }

    public boolean isThreat() {
        return body != null && body.optBoolean("threat", false);
    }

    @NonNull
    public List<String> getStatusMessages() {
        List<String> messages = new ArrayList<>();
        JSONArray status = body == null ? null : body.optJSONArray("status");
        if (status != null) {
            for (int i = 0; i < status.length(); i++) {
                messages.add(status.optString(i));
            }
        }
        return messages;
    }
}

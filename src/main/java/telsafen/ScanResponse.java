/*
 * The cloud's answer to a chat submit (endpoint lambada/android/submit/chat), as ContactSubmitTask
 * reads it: valid when an answer came without an "error" key; its payload is the "match_id" of the
 * rule that fired, null when none did.
 */
package telsafen;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.velroro.ZenlaVexScanResponse;

import org.json.JSONObject;

public class ScanResponse extends ZenlaVexScanResponse {
    public ScanResponse(@Nullable JSONObject body) {
        super(body);
    }

    @NonNull
    public static ScanResponse parse(@Nullable JSONObject body) {
        return new ScanResponse(body);
    }

    public boolean isValid() {
        return !isFailed();
    }

    @Nullable
    public String getPayload() {
        return body == null ? null : body.optString("match_id", null);
    }
}

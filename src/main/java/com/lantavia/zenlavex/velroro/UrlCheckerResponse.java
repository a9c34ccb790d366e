/*
 * The cloud's verdict on one URL (endpoint lambada/android/scam_alert/url). Keys of the answer:
 * "_id" the record id, "threat" whether the URL is dangerous, "status" the threat kinds, "trusted"
 * whether its whole domain is trusted, "report" whether the client should store the result,
 * "ttl" how long the verdict may be cached (ms), "cluster" an SMS clustering result,
 * "new_short_link" and "short_link_types" what is known of a short link. empty() is the
 * verdict for excepted or trusted URLs: clean, nothing to report.
 */
package com.lantavia.zenlavex.velroro;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class UrlCheckerResponse extends ZenlaVexScanResponse {
    private static final long DEFAULT_TTL_MS = 60 * 60 * 1000L;

    public final long receivedAt = SystemClock.elapsedRealtime();

    public UrlCheckerResponse(@Nullable JSONObject body) {
        super(body);
    }

    @NonNull
    public static UrlCheckerResponse empty() {
        return new UrlCheckerResponse(new JSONObject());
    }

    @NonNull
    public static UrlCheckerResponse fromJson(@Nullable JSONObject body) {
        return new UrlCheckerResponse(body);
    }

    public boolean isThreat() {
        return body != null && body.optBoolean("threat", false);
    }

    public boolean isDomainTrusted() {
        return body != null && body.optBoolean("trusted", false);
    }

    @Nullable
    public String getId() {
        return body == null ? null : body.optString("_id", null);
    }

    /** The answer names a stored record. */
    public boolean hasResult() {
        String id = getId();
        return id != null && !id.isEmpty();
    }

    public boolean shouldReport() {
        return body != null && body.optBoolean("report", false);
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

    /** The threat kinds ("status"). */
    @NonNull
    public List<String> getThreats() {
        return getStatusMessages();
    }

    /** Whether the URL is a short link the cloud had not seen before ("new_short_link"). */
    public boolean isNewShortLink() {
        return body != null && body.optBoolean("new_short_link", false);
    }

    /** The kinds of short link the URL is ("short_link_types"). */
    @NonNull
    public List<String> getShortLinkTypes() {
        List<String> types = new ArrayList<>();
        JSONArray array = body == null ? null : body.optJSONArray("short_link_types");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                types.add(array.optString(i));
            }
        }
        return types;
    }

    @Nullable
    public SmsClusteringResponse getClusteringResponse() {
        JSONObject cluster = body == null ? null : body.optJSONObject("cluster");
        return cluster == null ? null : new SmsClusteringResponse(cluster);
    }

    public boolean isExpired() {
        long ttl = body == null ? 0 : body.optLong("ttl", DEFAULT_TTL_MS);
        return SystemClock.elapsedRealtime() - receivedAt > ttl;
    }
}

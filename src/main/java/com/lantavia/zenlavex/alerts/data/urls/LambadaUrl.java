/*
 * One URL found in an alert, with where it was found (source, app, time) and, once checked, the
 * cloud's verdict. status is STATUS_CHECKED after a verdict was applied, STATUS_NO_CONNECTION when
 * the check could not reach the cloud, STATUS_PENDING before.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.velroro.UrlCheckerResponse;

import java.util.Collections;
import java.util.List;

import decision.DecisionItem;

public abstract class LambadaUrl {
    public static final int STATUS_CHECKED = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_NO_CONNECTION = 2;

    @NonNull
    public final String url;
    @NonNull
    public final String source;
    @Nullable
    public final String packageName;
    public final long timestamp;
    public volatile int status = STATUS_PENDING;
    @Nullable
    public volatile UrlCheckerResponse response;

    public LambadaUrl(@NonNull String url, @NonNull String source, @Nullable String packageName, long timestamp) {
        this.url = url;
        this.source = source;
        this.packageName = packageName;
        this.timestamp = timestamp;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getSource() {
        return source;
    }

    @Nullable
    public String getPackageName() {
        return packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Nullable
    public UrlCheckerResponse getResponse() {
        return response;
    }

    /** The same verdict, under the name the chat protection reads it by. */
    @Nullable
    public UrlCheckerResponse getScanResponse() {
        return response;
    }

    public void applyResponse(@NonNull UrlCheckerResponse response, @NonNull DecisionItem item) {
        this.response = response;
        this.status = STATUS_CHECKED;
    }

    public boolean isClean() {
        return response == null || !response.isThreat();
    }

    @NonNull
    public List<String> getStatusMessages() {
        return response == null ? Collections.emptyList() : response.getStatusMessages();
    }

    public boolean isSms() {
        return false;
    }

    public boolean isNotification() {
        return false;
    }

    public boolean isSocialMessage() {
        return false;
    }

    public boolean isSocialBrowser() {
        return false;
    }
}

/*
 * Base of every alert the scam alert engine raises: its kind (TYPE_*), the app it came from, when
 * it happened, the URLs found in it and the app category. isClean is null until the URLs were
 * checked; after that it is false as soon as one URL is not clean.
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class LambadaZenlaVex {
    public static final int TYPE_SMS = 0;
    public static final int TYPE_NOTIFICATION = 1;
    public static final int TYPE_CHAT = 4;

    public final int type;
    @Nullable
    public final String packageName;
    public final long timestamp;
    @Nullable
    public String category;
    @NonNull
    public final Set<LambadaUrl> urls = new LinkedHashSet<>();

    public LambadaZenlaVex(int type, @Nullable String packageName, long timestamp) {
        this.type = type;
        this.packageName = packageName;
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    @Nullable
    public String getPackageName() {
        return packageName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Nullable
    public String getCategory() {
        return category;
    }

    @NonNull
    public Set<LambadaUrl> getUrls() {
        return urls;
    }

    /**
     * Null while a URL is still unchecked.
     */
    @Nullable
    public Boolean isClean() {
        boolean clean = true;
        for (LambadaUrl url : urls) {
            if (url.getResponse() == null) {
                return null;
            }
            clean &= url.isClean();
        }
        return clean;
    }
}

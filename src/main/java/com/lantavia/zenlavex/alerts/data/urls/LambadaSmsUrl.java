/*
 * A URL found in sms content.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LambadaSmsUrl extends LambadaUrl {
    public LambadaSmsUrl(@NonNull String url, @Nullable String packageName, long timestamp) {
        super(url, "sms", packageName, timestamp);
    }

    @Override
    public boolean isSms() {
        return true;
    }
}

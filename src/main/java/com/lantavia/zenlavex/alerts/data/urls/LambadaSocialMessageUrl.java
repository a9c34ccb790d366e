/*
 * A URL found in social message content.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LambadaSocialMessageUrl extends LambadaUrl {
    public LambadaSocialMessageUrl(@NonNull String url, @Nullable String packageName, long timestamp) {
        super(url, "social_message", packageName, timestamp);
    }

    @Override
    public boolean isSocialMessage() {
        return true;
    }
}

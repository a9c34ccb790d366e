/*
 * A URL found in notification content.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LambadaNotificationUrl extends LambadaUrl {
    public LambadaNotificationUrl(@NonNull String url, @Nullable String packageName, long timestamp) {
        super(url, "notification", packageName, timestamp);
    }

    @Override
    public boolean isNotification() {
        return true;
    }
}

/*
 * A URL found in social browser content.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LambadaSocialBrowserUrl extends LambadaUrl {
    public LambadaSocialBrowserUrl(@NonNull String url, @Nullable String packageName, long timestamp) {
        super(url, "social_browser", packageName, timestamp);
    }

    @Override
    public boolean isSocialBrowser() {
        return true;
    }
}

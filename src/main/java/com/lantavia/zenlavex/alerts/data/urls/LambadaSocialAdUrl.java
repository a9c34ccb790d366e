/*
 * The URL an ad in a social app points to (model.AlertEvent), kept with the ad it came from; the
 * ad's app is the URL's app.
 */
package com.lantavia.zenlavex.alerts.data.urls;

import androidx.annotation.NonNull;

import model.AlertEvent;

public class LambadaSocialAdUrl extends LambadaUrl {
    @NonNull
    public final AlertEvent ad;

    public LambadaSocialAdUrl(@NonNull AlertEvent ad, @NonNull String url) {
        super(url, "social_ad", ad.getEventType(), System.currentTimeMillis());
        this.ad = ad;
    }

    @NonNull
    public AlertEvent getAd() {
        return ad;
    }
}

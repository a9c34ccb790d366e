/*
 * An ad seen in a social app that the cloud did not find clean (AdChecker), with the cloud's
 * answer.
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.velroro.AdCheckerResponse;

import model.AlertEvent;

public class LambadaAdAlert {
    @NonNull
    public final AlertEvent ad;
    @Nullable
    public AdCheckerResponse response;

    public LambadaAdAlert(@NonNull AlertEvent ad) {
        this.ad = ad;
    }

    @NonNull
    public AlertEvent getAd() {
        return ad;
    }

    @Nullable
    public AdCheckerResponse getResponse() {
        return response;
    }

    public void setResponse(@NonNull AdCheckerResponse response) {
        this.response = response;
    }
}

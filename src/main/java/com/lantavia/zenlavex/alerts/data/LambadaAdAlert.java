/*
 * An ad seen in a social app that the cloud did not find clean (AdChecker), with the cloud's
 * answer.
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.velroro.AdCheckerResponse;

import adcheck.AdRequest;

public class LambadaAdAlert {
    @NonNull
    public final AdRequest ad;
    @Nullable
    public AdCheckerResponse response;

    public LambadaAdAlert(@NonNull AdRequest ad) {
        this.ad = ad;
    }

    @NonNull
    public AdRequest getAd() {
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

/*
 * An SMS (or an SMS app's notification) that carries URLs: its text, address, direction, SIM slot
 * and whether it came over RCS. The SMS clustering result is filled in from the first checked URL
 * whose answer carries one.
 */
package com.lantavia.zenlavex.alerts.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;
import com.lantavia.zenlavex.velroro.SmsClusteringResponse;

import sms.SmsMessage;

public class LambadaSMSAlert extends LambadaZenlaVex {
    public static final int DIRECTION_RECEIVED = 1;
    public static final int DIRECTION_SENT = 2;

    @Nullable
    public final String body;
    @Nullable
    public final String address;
    public final int direction;
    @Nullable
    public final Integer simSlot;
    public final boolean rcs;
    @Nullable
    public volatile SmsClusteringResponse clusteringResponse;

    public LambadaSMSAlert(@NonNull SmsMessage sms) {
        super(TYPE_SMS, sms.getPackageName(), sms.getTimestamp());
        this.body = sms.getText();
        this.address = sms.getNumber();
        this.direction = sms.getDirection();
        this.simSlot = sms.getSimSlotIndex();
        this.rcs = sms.isRcs();
        for (String url : sms.getUrls()) {
            urls.add(new LambadaSmsUrl(url, sms.getPackageName(), sms.getTimestamp()));
        }
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    public int getDirection() {
        return direction;
    }

    @Nullable
    public Integer getSimSlot() {
        return simSlot;
    }

    public boolean isRcs() {
        return rcs;
    }

    public boolean hasClusteringResponse() {
        return clusteringResponse != null;
    }

    @Nullable
    public SmsClusteringResponse getClusteringResponse() {
        return clusteringResponse;
    }

    public void setClusteringResponse(@NonNull SmsClusteringResponse clusteringResponse) {
        this.clusteringResponse = clusteringResponse;
    }

    public boolean isDetectedByClustering() {
        SmsClusteringResponse response = clusteringResponse;
        return response != null && response.isDetected();
    }
}

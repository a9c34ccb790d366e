/*
 * Coroutine background job that starts the observer logic without the service; it is the fallback
 * queued when a foreground start is refused. doWork calls start2 with the flag read through params
 * under "BEHAVIOR_ALERTS_ENABLED", defaulting to true. getForegroundInfo is built from the static
 * notification and id set by setForegroundNotification, which ServiceConnector.setNotification
 * fills together with the service's copy.
 */
package com.lantavia.lambada.service;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import app.AppContext;

import logging.TaggedLogger;

import kotlin.coroutines.Continuation;

import androidx.work.ForegroundInfo;

import startup.AppInitializer;

public class LambadaObserverWorker extends CoroutineWorker {

    public static final TaggedLogger log = TaggedLogger.getInstance();
    public static final String tag = log.getTag(LambadaObserverWorker.class);

    @NonNull
    public final AppContext context;

    public final boolean alertsEnabled;

    public static Notification foregroundNotification = null;
    public static int foregroundServiceId = 0;

    public LambadaObserverWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        log.debug(tag, "<init>");
        AppInitializer.initialize(context);
        this.context = AppContext.requireInstance();
        alertsEnabled = params.getInputData().getBoolean("BEHAVIOR_ALERTS_ENABLED", true);
    }

    public static void setForegroundNotification(Notification n, int serviceId) {
        foregroundNotification = n;
        foregroundServiceId = serviceId;
    }

    @Override
    public ForegroundInfo getForegroundInfo(@NonNull Continuation<? super ForegroundInfo> continuation) {
        log.debug(tag, "getForegroundInfo");
        return new ForegroundInfo(foregroundServiceId, foregroundNotification);
    }

    @Override
    public Object doWork(@NonNull Continuation<? super Result> continuation) {
        log.debug(tag, "doWork");

        // start2 returns early once the logic has started, so repeated runs do not restart the
        // monitors.
        LambadaObserverLogic.getInstance(this.context).start2(alertsEnabled);
        return Result.success();
    }
}

/*
 * Runs the observer logic from a coroutine worker when the service could not start in the
 * foreground. It uses a static notification and id, set through setForegroundNotification, for its
 * foreground information.
 */
package com.lantavia.zenlavex.service;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.AppContext;

import logging.TaggedLogger;

import kotlin.coroutines.Continuation;

import androidx.work.ForegroundInfo;

import startup.AppInitializer;

public class ZenlaVexObserverWorker extends CoroutineWorker {
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    public static final String TAG = logger.getTag(ZenlaVexObserverWorker.class);

    /**
     * Static so the value set before scheduling is visible to every instance the framework
     * creates; it stays null until setForegroundNotification is called.
     */
    public static Notification notification = null;
    public static int serviceId = 0;

    public final AppContext appContext;

    public ZenlaVexObserverWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        logger.debug(TAG, "<init>");
        // Initialization runs before requireInstance, so the app context exists when this worker
        // starts in a fresh process.
        AppInitializer.initialize(context);
        appContext = AppContext.requireInstance();
        params.getInputData();
    }

    public static void setForegroundNotification(Notification n, int id) {
        notification = n;
        serviceId = id;
    }

    @Override
    public ForegroundInfo getForegroundInfo(@NonNull Continuation<? super ForegroundInfo> continuation) {
        // Built from whatever static values are set at call time.
        return new ForegroundInfo(serviceId, notification);
    }

    @Override
    public Object doWork(@NonNull Continuation<? super ListenableWorker.Result> continuation) {
        // start is a no-op if the logic is already running or another start is in progress; the
        // result returned does not depend on it.
        ZenlaVexObserverLogic.getInstance(appContext).start();
        return ListenableWorker.Result.success();
    }
}

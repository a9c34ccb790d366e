/*
 * Base WorkManager worker that starts a foreground service from the background.
 * enqueueServiceStart stores the notification in static fields and schedules the subclass worker
 * unless ServiceTracker already lists the service as pending. When the work runs, runStartWork
 * calls startService, which starts the service with the feature flag and notification as extras
 * and marks it pending; on Android 12 and later a refused start schedules a fallback worker
 * instead. Subclasses name the service and the fallback worker.
 */
package com.lantavia.lambada.shared.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import app.AppContext;

import errors.ErrorReporter;

import services.ServiceTracker;

import startup.AppInitializer;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

public abstract class FgServiceStartWorker extends CoroutineWorker {

    /**
     * Shared by all subclasses so that, within one process, two workers can't both pass the
     * pending check in startService before either marks the service pending.
     */
    public static final Object lock = new Object();

    // Shared statically so the scheduled worker can pass it on to the service
    public static Notification notification = null;
    /**
     * These statics are shared by every subclass and overwritten by each enqueueServiceStart call,
     * so a worker attaches the most recent notification; in a process where none was stored,
     * notification is null and no notification extras are sent.
     */
    public static int notificationId = 0;

    public final boolean featureEnabled;

    public final ErrorReporter errorReporter;
    public final AppContext appContext;

    public FgServiceStartWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters params
    ) {
        super(appContext, params);

        // Initialize app
        AppInitializer.initialize(appContext);

        final Data input = params.getInputData();
        // A missing key defaults to true, so work scheduled without this input runs with the
        // feature enabled.
        this.featureEnabled = input.getBoolean("lambada_feature_enabled", true);

        this.errorReporter = ErrorReporter.getInstance();

        this.appContext = AppContext.requireInstance();
    }

    public static String getServiceWorkerName(@NonNull Class<? extends Service> serviceClass) {
        // FooService gives "FooServiceFallback", while getStartServiceWorkerName gives
        // "FooServiceStartWorker", so the two work names never collide.
        return serviceClass.getSimpleName() + "Fallback";
    }

    public static void enqueueServiceFallbackWorker(
            @NonNull AppContext appContext,
            @NonNull Class<? extends CoroutineWorker> workerClass,
            @NonNull Class<? extends Service> serviceClass,
            boolean featureEnabled
    ) {
        final String workerName = getServiceWorkerName(serviceClass);
        enqueueWorker(appContext, workerClass, workerName, featureEnabled);
    }

    public static void enqueueWorker(
            @NonNull AppContext appContext,
            @NonNull Class<? extends CoroutineWorker> workerClass,
            @NonNull String name,
            boolean featureEnabled
    ) {
        final Data inputData = new Data.Builder()
                .putBoolean("lambada_feature_enabled", featureEnabled)
                .build();

        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(workerClass)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(appContext).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, workRequest);
    }

    public static String getStartServiceWorkerName(@NonNull Class<? extends Service> serviceClass) {
        return serviceClass.getSimpleName() + "StartWorker";
    }

    public static void enqueueServiceStart(
            @NonNull AppContext appContext,
            @NonNull Class<? extends Service> serviceClass,
            @NonNull Class<? extends FgServiceStartWorker> workerClass,
            @NonNull Notification notification,
            int notificationId,
            boolean featureEnabled
    ) {
        // The statics are written before the pending check, so even a skipped call leaves its
        // notification for a worker that is already queued.
        FgServiceStartWorker.notification = notification;
        FgServiceStartWorker.notificationId = notificationId;

        if (ServiceTracker.getInstance().isPending(serviceClass)) {
            return;
        }

        final Data inputData = new Data.Builder()
                .putBoolean("lambada_feature_enabled", featureEnabled)
                .build();

        final String workerName = getStartServiceWorkerName(serviceClass);

        final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(workerClass)
                .addTag(workerName)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(appContext).enqueueUniqueWork(workerName, ExistingWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Returns false without starting anything when the service is already pending; the check, the
     * start and markPending all happen under one lock.
     */
    public boolean startService(@NonNull Class<? extends Service> serviceClass) {
        synchronized (lock) {
            if (ServiceTracker.getInstance().isPending(serviceClass)) {
                return false;
            }

            final Intent serviceIntent = new Intent(appContext, serviceClass);
            serviceIntent.putExtra("lambada_feature_enabled", featureEnabled);

            // Set external notification
            if (notification != null) {
                serviceIntent.putExtra("lambada_service_intent_notification", notification);
                serviceIntent.putExtra("lambada_services_intent_service_id", notificationId);
            }

            // If this call throws, markPending is skipped, so the service is not recorded as
            // pending and a later run can try again.
            androidx.core.content.ContextCompat.startForegroundService(appContext, serviceIntent);

            ServiceTracker.getInstance().markPending(serviceClass);
            return true;
        }
    }

    public abstract Class<? extends Service> getServiceClass();
    public abstract Class<? extends CoroutineWorker> getWorkerClass();

    /**
     * Runs the whole start synchronously and does not use $completion; the subclass getters decide
     * which service and which fallback worker apply.
     */
    @NonNull
    @Override
    public final Result doWork(@NonNull kotlin.coroutines.Continuation<? super Result> $completion) {
        return runStartWork(getServiceClass(), getWorkerClass());
    }

    /**
     * Outcomes: an already pending service, or startService returning false, gives Result.a(); a
     * start refused on Android 12+ enqueues the fallback and gives Result.e(); any other exception
     * is reported and gives Result.a(); a successful start gives Result.e().
     */
    public Result runStartWork(@NonNull Class<? extends Service> serviceClass, @NonNull Class<? extends CoroutineWorker> workerClass) {
        try {
            if (ServiceTracker.getInstance().isPending(serviceClass)) {
                return Result.failure();
            }

            final boolean canceled;

            // ForegroundServiceStartNotAllowedException exists only for API >= 31
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    canceled = startService(serviceClass);
                }
                catch (ForegroundServiceStartNotAllowedException fssnae) {
                    // The fallback keeps the feature flag and is named after the service, so a
                    // repeated refusal reuses the same name.
                    enqueueWorker(appContext, workerClass, getServiceWorkerName(serviceClass), featureEnabled);

                    return Result.success();
                }
            } else {
                canceled = startService(serviceClass);
            }

            // canceled holds startService's result: false here means another worker marked the
            // service pending between the first check and taking the lock.
            if (!canceled) return Result.failure();
        }
        catch (Exception e) {
            errorReporter.report(e);
            return Result.failure();
        }

        return Result.success();
    }
}

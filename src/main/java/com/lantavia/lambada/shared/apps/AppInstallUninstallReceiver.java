/*
 * Turns package install and uninstall broadcasts into PackageRegistry callbacks. register() sets
 * up the filter and a background delivery thread. onReceive then initializes the app, reports and
 * drops intents that lack an action or a package name, and hands each valid event to a new thread
 * running dispatchAction. dispatchAction uses the action and the replacing flag to choose the
 * added, replaced or removed callback.
 */
package com.lantavia.lambada.shared.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.AppContext;

import errors.ErrorReporter;

import logging.TaggedLogger;

import packages.PackageId;
import packages.PackageRegistry;

import startup.AppInitializer;

import time.TimestampPair;

/**
 * Main receiver to track application install/uninstall actions
 */
public class AppInstallUninstallReceiver extends BroadcastReceiver {
    public final PackageRegistry packageProcessor;

    public final TaggedLogger registrar;
    public final String registrationId;
    public final ErrorReporter errorReporter;

    public AppInstallUninstallReceiver(@NonNull PackageRegistry packageProcessor) {
        this(packageProcessor, TaggedLogger.getInstance(), ErrorReporter.getInstance());
    }

    public AppInstallUninstallReceiver(@NonNull PackageRegistry packageProcessor, @NonNull TaggedLogger registrar, @NonNull ErrorReporter errorReporter) {
        this.packageProcessor = packageProcessor;

        this.registrar = registrar;
        this.registrationId = registrar.tagFor(this);

        this.errorReporter = errorReporter;
    }

    /**
     * Data - For actions related to applications, it contains "package:packageName"
     */
    public String getPackageName(@NonNull Intent intent) {
        final Uri uri = intent.getData();
        // For data "package:com.example.app" the scheme-specific part is "com.example.app"; an
        // intent with no data Uri yields null, which onReceive reports and drops.
        return (uri == null) ? null : uri.getSchemeSpecificPart();
    }

    public boolean isReplacing(@NonNull Intent intent) {
        final BaseBundle bundle = intent.getExtras();
        // No extras and no EXTRA_REPLACING both count as false, so an event is treated as a plain
        // install or removal unless the flag is present and true.
        return bundle == null ? false : bundle.getBoolean(Intent.EXTRA_REPLACING);
    }

    public void dispatchAction(@NonNull AppContext appContext, @NonNull String action, @NonNull PackageId pkgId, @NonNull Intent intent, @NonNull TimestampPair timestampPair) {
        switch (action) {
            case Intent.ACTION_PACKAGE_INSTALL:
            case Intent.ACTION_PACKAGE_ADDED:
                // During an app update the platform sends a removal and then an add, both flagged
                // as replacing; the flagged add is the one that reports the update.
                if (isReplacing(intent)) {
                    packageProcessor.onPackageReplaced(appContext, pkgId, intent, timestampPair);
                    return;
                }

                packageProcessor.onPackageAdded(appContext, pkgId, intent, timestampPair);
                return;
            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_UNINSTALL_PACKAGE:
                // The flagged removal is the first half of an update, so it is dropped here;
                // without this check every update would also show up as an uninstall.
                if (isReplacing(intent)) {
                    return;
                }

                packageProcessor.onPackageRemoved(appContext, pkgId, intent, timestampPair);
                return;
            default:
                /*
                    This should never happen in a proper workflow
                    Since we register for specific events on this receiver
                    So we should never receive other events
                 */
                errorReporter.report(new IllegalStateException(action));
                return;
        }
    }

    public void register(@NonNull AppContext appContext) {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);

        // Package broadcasts carry a package: data Uri, and a filter with no data scheme would not
        // match intents that carry data.
        intentFilter.addDataScheme("package");

        // Broadcasts are delivered on a dedicated background thread
        final HandlerThread handlerThread = new HandlerThread("LMB_APP_RECEIVER_HANDLER_THREAD");
        // The thread must be running before getLooper, which waits for it to prepare its looper.
        handlerThread.start();

        final Looper looper = handlerThread.getLooper();
        appContext.registerReceiverWithDifferentPermission(this, intentFilter, null, new Handler(looper));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialize app
        AppInitializer.initialize(context);
        final AppContext appContext = AppContext.requireInstance();

        final String action = intent.getAction();
        if (action == null) {
            // The one-letter messages "a" and "p" tell a missing action apart from a missing
            // package name in reports.
            errorReporter.report(new IllegalStateException("a"));

            return;
        }

        final String packageName = getPackageName(intent);
        if (packageName == null) {
            errorReporter.report(new IllegalStateException("p"));
            return;
        }

        final TimestampPair timestampPair = new TimestampPair();

        // One thread per broadcast lets onReceive return at once, but events can reach the
        // registry in a different order from the one they arrived in.
        final Thread dispatchThread = new Thread() {
            @Override
            public void run() {
                dispatchAction(appContext, action, new PackageId(packageName), intent, timestampPair);
            }
        };

        dispatchThread.start();
    }
}

/*
 * Counts device boots: on a BOOT_COMPLETED broadcast it initializes the app, adds one to the boot
 * count stored in AppSettings and then calls onBoot, in that order.
 */
package com.lantavia.lambada.shared.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import boot.AppSettings;

import startup.AppInitializer;

public class LambadaBootReceiver extends BroadcastReceiver {

    public final void incrementBootCount() {
        final AppSettings appSettings = AppSettings.getInstance();
        appSettings.setBootCount(appSettings.getBootCount() + 1);
    }

    public final boolean isBootCompleted(@NonNull Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return false;
        }

        final String packageName = intent.getPackage();
        // An intent aimed at a specific package is not counted; only a BOOT_COMPLETED intent with
        // no target package passes.
        return packageName == null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppInitializer.initialize(context);
        if (intent == null) {
            return;
        }

        final boolean isBootCompleted = isBootCompleted(intent);
        if (!isBootCompleted) {
            return;
        }

        incrementBootCount();

        final AppSettings appSettings = AppSettings.getInstance();
        appSettings.onBoot();
    }
}

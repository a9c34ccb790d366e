/*
 * Call screening service that delegates to the shared CallScreeningManager. On creation it
 * initializes the app, gives the manager this service and registers the call log observer; on
 * destruction it clears the manager's reference; each screened call's details go straight to the
 * manager.
 */
package com.lantavia.lambada.shared.phone;

import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.annotation.NonNull;

import app.AppContext;

import app.calls.CallScreeningManager;

import startup.AppInitializer;

public class ScreeningService extends CallScreeningService {
    public final CallScreeningManager screeningHandler;

    public ScreeningService() {
        this.screeningHandler = CallScreeningManager.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize app
        AppInitializer.initialize(this);
        screeningHandler.setScreeningService(this);
        screeningHandler.registerCallLogObserver(AppContext.requireInstance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reset to null so the manager no longer points at a destroyed service.
        screeningHandler.setScreeningService(null);
    }

    @Override
    public void onScreenCall(@NonNull Call.Details details) {
        screeningHandler.onCallDetails(details);
    }
}

/*
 * Follows the screen as two states, off and on-and-unlocked, from SCREEN_ON, SCREEN_OFF and
 * USER_PRESENT broadcasts delivered on a background thread once register() has run. It starts out
 * assuming on and unlocked, records SystemClock.elapsedRealtime at each transition, and notifies
 * the ScreenStateMonitor only when the state really changes.
 */
package com.lantavia.lambada.shared.screen;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.AppContext;

import app.screen.ScreenState;
import app.screen.ScreenStateMonitor;

import logging.TaggedLogger;

import startup.AppInitializer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ScreenToggleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used both to build the filter and in isScreenAction, so the registered actions and the
     * accepted ones stay the same.
     */
    public static final Set<String> screenActions = new HashSet<String>(Arrays.asList(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT));
    public final TaggedLogger registrar;
    public final String registrationId;

    public final AppContext lambadaContext;
    public final ScreenStateMonitor screenStateListener;

    public final KeyguardManager keyguardManager;

    @NonNull
    public ScreenState screenState;

    /**
     * elapsedRealtime counts milliseconds since boot, so these values are unaffected by clock
     * changes; screenOffTime stays null until the first off transition.
     */
    public Long screenOnTime;
    public Long screenOffTime;

    public Looper looper;

    public ScreenToggleBroadcastReceiver(@NonNull AppContext lambadaContext, @NonNull ScreenStateMonitor screenStateListener)  {
        this.registrar = TaggedLogger.getInstance();
        this.registrationId = registrar.tagFor(this);

        this.lambadaContext = lambadaContext;
        this.screenStateListener = screenStateListener;

        this.keyguardManager = lambadaContext.getKeyguardManager();

        this.screenState = ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
        this.screenOnTime = SystemClock.elapsedRealtime();
    }

    public Long getScreenOffTime() {
        return this.screenOffTime;
    }

    public Long getScreenOnTime() {
        return this.screenOnTime;
    }

    @NonNull
    public ScreenState getScreenState() {
        return this.screenState;
    }

    public final boolean isScreenAction(String action) {
        if (action == null) {
            return false;
        }

        return screenActions.contains(action);
    }

    /**
     * Synchronized so that concurrent calls don't interleave their writes to looper; each call
     * still starts its own thread and registers again.
     */
    public synchronized void register() {
        final IntentFilter intentFilter = new IntentFilter();

        for (String screenAction : screenActions) {
            intentFilter.addAction(screenAction);
        }

        final HandlerThread handlerThread = new HandlerThread("LAMBADA_SCREEN_TOGGLE_RECEIVER_HANDLER_THREAD");
        handlerThread.start();

        looper = handlerThread.getLooper();
        final Handler handler = new Handler(looper);

        lambadaContext.registerReceiverWithPermissionFlags(this, intentFilter, null, handler, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppInitializer.initialize(context);
        final String action = intent.getAction();

        if (!isScreenAction(action)) {
            return;
        }

        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // A repeated SCREEN_OFF is ignored, so the monitor hears each transition once and
            // screenOffTime keeps the first off moment.
            if (this.screenState == ScreenState.SCREEN_STATE_OFF) {
                return;
            }

            this.screenState = ScreenState.SCREEN_STATE_OFF;
            screenOffTime = SystemClock.elapsedRealtime();
        } else {
            // Trace: with the screen off, a SCREEN_ON on the lock screen is ignored because the
            // keyguard is locked; the later USER_PRESENT finds it unlocked, moves to
            // on-and-unlocked and notifies once.
            if (screenState == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED) {
                return;
            }

            // Make sure that device is not locked
            if (keyguardManager.isKeyguardLocked()) {
                return;
            }

            this.screenState = ScreenState.SCREEN_STATE_ON_AND_UNLOCKED;
            screenOnTime = SystemClock.elapsedRealtime();
        }

        // Reached only when the state has changed, and the screen times are set before the monitor
        // is told.
        screenStateListener.notifyScreenState(this.screenState);
    }
}

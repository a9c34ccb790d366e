/*
 * Handles phone state broadcasts for CallScreeningManager. After initializing the app it registers
 * the manager's phone listener and call log observer, then passes on only PHONE_STATE_CHANGED
 * intents that carry a state extra.
 */
package com.lantavia.lambada.shared.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.AppContext;

import app.calls.CallScreeningManager;

import logging.TaggedLogger;

import startup.AppInitializer;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    public static final String tag = logger.getTag(PhoneStateBroadcastReceiver.class);

    public final CallScreeningManager phoneStateHandler;

    public PhoneStateBroadcastReceiver() {
        this.phoneStateHandler = CallScreeningManager.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }

        // Initialize app
        AppInitializer.initialize(context);

        // Registration runs for every broadcast that has a context, before the intent is checked,
        // so even a null or unrelated intent still triggers it.
        phoneStateHandler.registerPhoneListener(AppContext.requireInstance());
        phoneStateHandler.registerCallLogObserver(AppContext.requireInstance());

        if (intent == null) {
            return;
        }

        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        // Intents without EXTRA_STATE stop here, so onIntent always gets a state value.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == null) {
            return;
        }

        phoneStateHandler.onIntent(intent);
    }
}

/*
 * Turns push-message broadcasts into account actions, but only while a session is logged in.
 * onReceive reads the event from the intent extras and switches on its type. Device removal and
 * account deletion both end in broadcastLogout, which sends a device-removed intent and then two
 * event-bus events in a fixed order. An account change triggers an asynchronous user-info fetch
 * instead.
 */
package com.bd.android.connect.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.eventbus.Events;

import connect.login.ConnectLoginManager;
import connect.login.ConnectSessionState;

import app.events.ConnectEvent;
import app.events.EventsManager;

import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

public class ConnectAccountReceiver extends BroadcastReceiver {
    /**
     * The reason is logged as given, then upper-cased for the InvalidCredentials event, so
     * "account_deleted" becomes "ACCOUNT_DELETED"; the Logout event always follows it.
     */
    public final void broadcastLogout(Context context, String logout) {
        Intent intent = new Intent("com.bd.android.shared.DEVICE_REMOVED");
        // setPackage restricts the device-removed broadcast to this app's own package.
        intent.setPackage(context.getPackageName());
        BDUtils.logToFirebase(SharedUtils.getCrashReporter(), logout);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        context.sendBroadcast(intent);
        EventBus.getDefault().post(new Events.InvalidCredentials(logout.toUpperCase()));
        BDUtils.logDebugDebug("EVENTBUS", "ConnectAccountReceiver posted a " + logout + " event");
        EventBus.getDefault().post(new Events.Logout());
        BDUtils.logDebugDebug("EVENTBUS", "ConnectAccountReceiver posted a Logout event");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Events are dropped when context or intent is null or when no session is logged in.
        if (context == null || intent == null || !ConnectSessionState.isLoggedIn()) return;
        String action = intent.getAction();

        if (action != null && action.equals("com.lantavia.fcm.intent.RECEIVE")) {
            ConnectEvent connectEvent = EventsManager.parseBundle(intent.getExtras());
            if (connectEvent == null) return;

            String type = connectEvent.getEvent();
            BDUtils.logDebugDebug("ConnectAccountReceiver", "onReceive() event " + connectEvent);
            JSONObject params = connectEvent.getEventParams();
            BDUtils.logDebugDebug("ConnectAccountReceiver", "eventParams " + params.toString());
            switch(type) {
                case "device_removed":
                    String deviceId = params.optString("device_id");
                    // A removal that names another device is ignored; only a device_id equal to
                    // this session's device id leads to logout.
                    if(!deviceId.equals(ConnectSessionState.getDeviceId())) {
                        BDUtils.logDebugDebug("ConnectAccountReceiver", "DeviceId removed: " + deviceId + " -> another device is targeted. going to ignore this event!");
                        return;
                    }
                    broadcastLogout(context, type);
                    break;
                case "account_deleted":
                    String reason = params.optString("removal_reason");
                    // With no removal_reason, the event type itself becomes the reason handed to
                    // broadcastLogout.
                    if(TextUtils.isEmpty(reason)) {
                        reason = type;
                    }
                    broadcastLogout(context, reason);
                    break;
                case "account_changed":
                    String oldGroupType = params.optString("old_group_type");
                    // No logout happens here; the old group type is passed to getUserInfoAsync so
                    // user info is refreshed.
                    ConnectLoginManager.getInstance().getUserInfoAsync(oldGroupType);
                    break;
                default:
                    break;
            }
        }
    }
}

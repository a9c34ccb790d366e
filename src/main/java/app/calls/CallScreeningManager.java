/*
 * Keeps the calls in progress, for the events and reports that ask whether the device is in a
 * call. The phone state broadcasts and the call screening service feed it: a ringing or
 * off-hook state adds the call (keyed by its number, or "unknown"), an idle state ends them all;
 * a screened call adds its handle. The call log observer and phone listener are registered once.
 */
package app.calls;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CallScreeningManager {
    public static CallScreeningManager instance;

    public static synchronized CallScreeningManager getInstance() {
        if (instance == null) {
            instance = new CallScreeningManager();
        }
        return instance;
    }

    public final Set<String> activeCalls = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> callIds = Collections.synchronizedSet(new HashSet<>());
    @Nullable
    public CallScreeningService screeningService;
    public boolean phoneListenerRegistered;
    public ContentObserver callLogObserver;

    public synchronized void registerPhoneListener(@NonNull AppContext context) {
        // The state itself comes with each PHONE_STATE broadcast (onIntent).
        phoneListenerRegistered = true;
    }

    public synchronized void registerCallLogObserver(@NonNull AppContext context) {
        if (callLogObserver != null) {
            return;
        }
        callLogObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // A new call log row means a call ended.
                callIds.clear();
            }
        };
        try {
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
        } catch (SecurityException e) {
            callLogObserver = null;
        }
    }

    public void onIntent(@NonNull Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        String id = number != null ? number : "unknown";
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            activeCalls.clear();
            callIds.clear();
        } else {
            activeCalls.add(id);
            callIds.add(id);
        }
    }

    public void setScreeningService(@Nullable CallScreeningService service) {
        this.screeningService = service;
    }

    public void onCallDetails(@NonNull Call.Details details) {
        String id = details.getHandle() != null ? details.getHandle().getSchemeSpecificPart() : "unknown";
        callIds.add(id);
        CallScreeningService service = screeningService;
        if (service != null) {
            // Screening only watches: every call is let through.
            service.respondToCall(details, new CallScreeningService.CallResponse.Builder().build());
        }
    }

    @NonNull
    public Set<String> getCallIds() {
        return new HashSet<>(callIds);
    }

    @NonNull
    public Set<String> getActiveCalls() {
        return new HashSet<>(activeCalls);
    }
}

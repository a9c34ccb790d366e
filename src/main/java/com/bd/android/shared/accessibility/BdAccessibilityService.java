/*
 * The app's accessibility service. Android binds it once the user turns it on in the accessibility
 * settings; it hands every event to the listeners registered here (chat protection and app anomaly
 * through ReportSender, app lock through its AccessibilityProvider). A listener registered while
 * the service runs is told of the connection at once. isAccessibilitySettingsOn tells whether the
 * user has turned the service on.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

public class BdAccessibilityService extends AccessibilityService {

    public static final CopyOnWriteArrayList<AccessibilityServiceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The running service, or null while Android has it unbound.
     */
    @Nullable
    public static volatile BdAccessibilityService instance;

    public static void registerListener(@NonNull AccessibilityServiceListener listener) {
        if (listeners.addIfAbsent(listener)) {
            final BdAccessibilityService service = instance;
            if (service != null) {
                listener.onServiceConnected(service);
            }
        }
    }

    public static void unregisterListener(@NonNull AccessibilityServiceListener listener) {
        listeners.remove(listener);
    }

    @Nullable
    public static BdAccessibilityService getInstance() {
        return instance;
    }

    /**
     * True when this service is among the enabled accessibility services in the secure settings.
     */
    public static boolean isAccessibilitySettingsOn(@NonNull Context context) {
        final String setting = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (setting == null) {
            return false;
        }
        final ComponentName myService = new ComponentName(context, BdAccessibilityService.class);
        final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(setting);
        while (splitter.hasNext()) {
            final ComponentName name = ComponentName.unflattenFromString(splitter.next());
            if (myService.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        for (AccessibilityServiceListener listener : listeners) {
            listener.onServiceConnected(this);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }
        for (AccessibilityServiceListener listener : listeners) {
            listener.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        instance = null;
        for (AccessibilityServiceListener listener : listeners) {
            listener.onDestroy();
        }
        super.onDestroy();
    }
}

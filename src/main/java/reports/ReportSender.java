/*
 * Hub between BdAccessibilityService and the code's accessibility handlers (chat protection's
 * AccessibilityMonitor, app anomaly's service wrapper). While at least one handler is registered it
 * listens to the service and passes each event on: a window-state change first as a package change,
 * then every event as a window event with its source node. The cloud's control stage can switch
 * the passing on or off and limit it to a whitelist of packages (an empty whitelist limits
 * nothing); both are kept in preferences.
 */
package reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import com.bd.android.shared.accessibility.AccessibilityServiceListener;
import com.bd.android.shared.accessibility.BdAccessibilityService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.AppContext;
import errors.ErrorReporter;
import listeners.AccessibilityEventListener;

public class ReportSender implements AccessibilityServiceListener {
    public static final String PREFS_NAME = "accessibility_registry";
    public static final String KEY_ENABLED = "ACCESSIBILITY_ENABLED";
    public static final String KEY_WHITELIST = "ACCESSIBILITY_WHITELIST";
    public static final String KEY_MALWARE_EVER_FOUND = "ACCESSIBILITY_MALWARE_EVER_FOUND";

    public static ReportSender instance;

    public final CopyOnWriteArrayList<AccessibilityEventListener> eventListeners = new CopyOnWriteArrayList<>();
    public volatile BdAccessibilityService service;
    public volatile boolean accessibilityEnabled = true;
    public volatile Set<String> accessibilityWhitelist = Collections.emptySet();

    public static synchronized ReportSender getInstance() {
        if (instance == null) {
            instance = new ReportSender();
            if (AppContext.instance != null) {
                instance.load(AppContext.instance);
            }
        }
        return instance;
    }

    public final void load(@NonNull Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        accessibilityEnabled = prefs.getBoolean(KEY_ENABLED, true);
        accessibilityWhitelist = new HashSet<>(prefs.getStringSet(KEY_WHITELIST, Collections.emptySet()));
    }

    public synchronized void register(@NonNull AccessibilityEventListener listener) {
        if (eventListeners.addIfAbsent(listener) && eventListeners.size() == 1) {
            BdAccessibilityService.registerListener(this);
        }
    }

    public synchronized void unregister(AccessibilityEventListener listener) {
        if (listener != null && eventListeners.remove(listener) && eventListeners.isEmpty()) {
            BdAccessibilityService.unregisterListener(this);
        }
    }

    public void setAccessibilityWhitelist(@NonNull Context context, @NonNull Set<String> whitelist) {
        accessibilityWhitelist = new HashSet<>(whitelist);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_WHITELIST, new HashSet<>(whitelist)).apply();
    }

    public void setAccessibilityEnabled(@NonNull Context context, boolean enabled) {
        accessibilityEnabled = enabled;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ENABLED, enabled).apply();
    }

    /** Malware found: the report counts threats; remembered for wasMalwareEverFound. */
    public boolean isMalwareFound(@NonNull UsageReport report) {
        final boolean found = report.getThreatsFound() > 0;
        if (found && AppContext.instance != null) {
            AppContext.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_MALWARE_EVER_FOUND, true).apply();
        }
        return found;
    }

    public boolean wasMalwareEverFound(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_MALWARE_EVER_FOUND, false);
    }

    public boolean isAccessibilityEnabled() {
        return accessibilityEnabled;
    }

    public final boolean isPassedOn(@NonNull String packageName) {
        final Set<String> whitelist = accessibilityWhitelist;
        return accessibilityEnabled && (whitelist.isEmpty() || whitelist.contains(packageName));
    }

    @Override
    public void onServiceConnected(@NonNull BdAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void onAccessibilityEvent(@NonNull AccessibilityEvent event) {
        final BdAccessibilityService current = service;
        final CharSequence pkg = event.getPackageName();
        if (current == null || pkg == null) {
            return;
        }
        final String packageName = pkg.toString();
        if (!isPassedOn(packageName)) {
            return;
        }
        final CharSequence cls = event.getClassName();
        final String className = cls != null ? cls.toString() : "";
        final boolean windowChanged = event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        for (AccessibilityEventListener listener : eventListeners) {
            try {
                if (windowChanged) {
                    listener.onPackageChanged(packageName);
                }
                listener.onWindowEvent(current, packageName, className, event, event.getSource(), windowChanged);
            } catch (Exception e) {
                ErrorReporter.getInstance().report(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        this.service = null;
    }
}

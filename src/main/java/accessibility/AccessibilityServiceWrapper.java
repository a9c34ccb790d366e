/*
 * The detection's listener on the accessibility service (registered with the ReportSender by
 * AccessibilityModule): while started it hands each window event and foreground change to the
 * module's active providers, which dispatch their events through the module.
 */
package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import app.filter.BaseFilter;
import app.monitor.AccessibilityModule;
import listeners.AccessibilityEventListener;

public class AccessibilityServiceWrapper implements AccessibilityEventListener {
    private final AppContext context;
    private final AccessibilityModule module;
    private volatile boolean started = false;

    public AccessibilityServiceWrapper(@NonNull AppContext context, @NonNull AccessibilityModule module) {
        this.context = context;
        this.module = module;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    @Override
    public void onWindowEvent(@NonNull AccessibilityService service, @NonNull String packageName, @NonNull String className,
                              @NonNull AccessibilityEvent event, AccessibilityNodeInfo source, boolean windowChanged) {
        if (!started) {
            return;
        }
        for (BaseFilter provider : module.getProviders()) {
            if (provider.isActive()) {
                provider.onWindowEvent(module::dispatch, service, packageName, className, event, source, windowChanged);
            }
        }
    }

    @Override
    public void onPackageChanged(@NonNull String packageName) {
        if (!started) {
            return;
        }
        for (BaseFilter provider : module.getProviders()) {
            if (provider.isActive()) {
                provider.onPackageChanged(module::dispatch, packageName);
            }
        }
    }
}

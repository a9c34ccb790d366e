/*
 * Ties the accessibility service wrapper to the event pipeline and switches its providers on and
 * off. Its event types and BaseFilter providers come from ProviderFactory. onServiceCreate starts
 * one AccessibilityServiceWrapper and registers it with the ReportSender, and onDestroy stops and
 * unregisters it. refreshFilters marks each provider active when its owner type is in the active
 * set.
 */
package app.monitor;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventType;
import app.filter.BaseFilter;
import control.ControlStageConfig;
import reporting.ErrorReporter2;
import providers.ProviderFactory;
import reports.ReportSender;
import accessibility.AccessibilityServiceWrapper;

import java.util.List;
import java.util.Set;

public class AccessibilityModule extends AbstractNotificationListener {
    public AccessibilityServiceWrapper accessibilityService = null;
    public final ReportSender serviceRegistry = ReportSender.getInstance();
    public @NonNull final List<BaseFilter> providers;
    public static AccessibilityModule instance;

    public boolean enabled2 = false;

    public AccessibilityModule(@NonNull AppContext context) {
        super(ProviderFactory.getEventTypes(context), new String[]{"ACCESSIBILITY"});
        providers = ProviderFactory.createProviders(context);
    }

    @NonNull
    public static synchronized AccessibilityModule getInstance(AppContext context) {
        if (instance == null) {
            instance = new AccessibilityModule(context);
        }
        return instance;
    }

    @Override
    public void refreshFilters(@NonNull ControlStageConfig data, @NonNull CleanState cleanState) {
        super.refreshFilters(data, cleanState);

        Set<EventType> activeTypes = getActiveTypes();
        // Any types from getBxEvents enable the module and join the active set before the
        // providers are updated; a null or empty set leaves only the types from the base filter
        // refresh.
        Set<EventType> types2 = data.getBxEvents();
        if (types2 != null && types2.size() > 0) {
            setEnabled(true);
            activeTypes.addAll(types2);
        }
        updateProviders(activeTypes);
    }

    public boolean isEnabled2() {
        return enabled2;
    }

    public void setEnabled2(boolean enabled) {
        this.enabled2 = enabled;
    }

    public final synchronized void unregisterService() {
        // A call after teardown, or before any registration, does nothing.
        if (accessibilityService == null) {
            return;
        }
        serviceRegistry.unregister(accessibilityService);
        accessibilityService.stop();
        accessibilityService = null;
    }

    @NonNull
    public List<BaseFilter> getProviders() {
        return providers;
    }

    public final synchronized void registerService(AppContext context) {
        // Keeps at most one live wrapper: a second registration is reported, and the old wrapper
        // is stopped and unregistered first.
        if (accessibilityService != null) {
            ErrorReporter2.getInstance().report(new Exception("Tried to register accessibility service twice in a row"));
            unregisterService();
        }

        accessibilityService = new AccessibilityServiceWrapper(context, this);
        accessibilityService.start();
        serviceRegistry.register(accessibilityService);
    }

    /**
     * Each provider is active exactly when its owner type is in the given set, and inactive
     * otherwise.
     */
    public final void updateProviders(Set<EventType> active) {
        for (BaseFilter provider : providers) {
            provider.setActive(active.contains(provider.getOwner()));
        }
    }

    @Override
    public void onDestroy(AppContext context) {
        unregisterService();
    }

    @Override
    public synchronized void onServiceCreate(AppContext context) {
        registerService(context);
    }

    @Override
    public void dispatch(@NonNull AppEvent event) {
        super.dispatch(event);
    }
}

/*
 * Runs an AccessibilityMonitor while the sensor is started and keeps its chat-protection setting
 * in step with the latest FeatureStateBuilder. BaseSensor.updateState drives onCreate and
 * onDestroy, which register the monitor with the shared ReportSender and unregister it again. Both
 * setSettings and onCreate end in updateBelbeDex, so the setting reaches the monitor
 * whichever of the two arrives first.
 */
package app.sensor;

import androidx.annotation.NonNull;

import app.AppContext;
import app.accessibility.AccessibilityMonitor;
import app.consent.Feature;
import app.consent.FeatureStateBuilder;
import errors.ErrorReporter;
import logging.TaggedLogger;
import reports.ReportSender;

public class AccessibilitySensor extends BaseSensor {

    /**
     * Set once by getInstance and never replaced, so the isProtectionEnabled argument of later
     * calls has no effect, unlike SmsSensor.getInstance.
     */
    public static AccessibilitySensor instance;

    public final ReportSender registry = ReportSender.getInstance();

    public final TaggedLogger environment2;
    public final String tag2;

    public AccessibilityMonitor handler = null;
    public FeatureStateBuilder settings;

    public static synchronized AccessibilitySensor getInstance(boolean isProtectionEnabled) {
        if (instance == null) {
            instance = new AccessibilitySensor(isProtectionEnabled, TaggedLogger.getInstance());
        }
        return instance;
    }

    public AccessibilitySensor(boolean isProtectionEnabled, @NonNull TaggedLogger environment) {
        super(isProtectionEnabled, new String[]{"ACCESSIBILITY"});
        this.environment2 = environment;
        this.tag2 = environment.tagFor(this);
    }

    /**
     * If a monitor is still held, the error is reported and the old monitor is unregistered and
     * reset before a new one is started, so the registry is not left holding two monitors from
     * this sensor.
     */
    private void registerService(AppContext context) {
        if (handler != null) {
            ErrorReporter.getInstance()
                    .report(new Exception("Tried to register accessibility service twice in a row"));
            unregisterService();
        }
        handler = new AccessibilityMonitor(context);
        handler.start();

        registry.register(handler);
    }

    private void unregisterService() {
        registry.unregister(handler);
        handler.reset();
        handler = null;
    }

    public synchronized void setSettings(@NonNull final FeatureStateBuilder settings) {
        this.settings = settings;
        updateBelbeDex();
    }

    @Override
    public void onDestroy(AppContext context) {
        unregisterService();
    }

    @Override
    public synchronized void onCreate(final AppContext context) {
        registerService(context);
        updateBelbeDex();
    }

    /**
     * Does nothing until both a monitor and settings exist; the second argument passed to
     * configure is always true.
     */
    public final void updateBelbeDex() {
        if ((handler != null) && (settings != null)) {
            final boolean isEnabled = settings.isEnabled(Feature.CHAT_PROTECTION);
            handler.configure(isEnabled, true);
        }
    }
}

/*
 * Holds the shared start and stop logic for sensors. updateState, under one lock, starts a sensor
 * through onCreate when it is enabled, allowed and available, and stops it through onDestroy
 * otherwise. Subclasses supply onCreate, onDestroy and, if needed, isUnavailable. setEnabled calls
 * updateState only when the enabled-and-allowed result actually changes.
 */
package app.sensor;

import androidx.annotation.NonNull;

import app.AppContext;
import lifecycle.LifecycleBase;
import logging.TaggedLogger;

/**
 * Abstract base sensor that provides a template for sensor lifecycle management.
 * Handles common state transitions between enabled/initialized states.
 */
public abstract class BaseSensor extends LifecycleBase {

    public final TaggedLogger environment;
    public final String tag;
    public final Object lock = new Object();

    public boolean enabled = true;
    public volatile boolean started = false;

    /**
     * Fixed at construction from the constructor flag and never written again here, so a different
     * value needs a new sensor, as SmsSensor.getInstance does.
     */
    public boolean allowed;

    public boolean isInitialized() {
        return started;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public final boolean shouldRun() {
        return isEnabled() && isAllowed();
    }

    public int getSensorId() {
        return SensorType.getSensorId((Class) this.getClass());
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isUnavailable() {
        return false;
    }

    public BaseSensor(boolean isEnabled, String[] permissions) {
        super(permissions);
        this.allowed = isEnabled;
        this.environment = TaggedLogger.getInstance();
        this.tag = environment.tagFor(this);
    }

    public void updateState(@NonNull AppContext context) {
        synchronized (lock) {
            if (shouldSkip(context) || !shouldRun() || isUnavailable()) {
                // onDestroy runs only for a started sensor, so repeated calls while the sensor
                // should not run do not stop it twice.
                if (started) {
                    environment.debug(tag, "Calling onDestroy");
                    onDestroy(context);
                    markStopped();
                }
                return;
            }

            if (!started) {
                try {
                    onCreate(context);
                    // started is set only after onCreate returns normally, so an onCreate that
                    // throws leaves the sensor stopped and the next updateState tries again.
                    started = true;
                } catch (Exception ex) {
                    context.reportError(ex);
                }
            }
        }
    }

    public void setEnabled(@NonNull AppContext context, boolean enabled) {
        boolean lastState = shouldRun();
        this.enabled = enabled;
        boolean newState = shouldRun();
        // Example: for a sensor that is not allowed, shouldRun is false before and after any
        // change to enabled, so updateState is skipped.
        if (newState != lastState) {
            try {
                updateState(context);
            } catch (Exception ex) {
                context.reportError(ex);
            }
        }
    }

    public void markStopped() {
        started = false;
    }
}

/*
 * Base class for notification-driven sensors: update() uses the control stage configuration and
 * clean state to decide whether the sensor should be created or torn down, calling the subclass's
 * onServiceCreate/onServiceDestroy under a try-lock. refreshFilters stores the event filter and
 * the excluded type set in static fields under the shared write lock, and sets enabled.
 * Subclasses pass events to dispatch, which sends them down two independent paths. deliverEvent
 * handles BX scan events. sendLongTimeEvent adds clean-state timing and hands matching events to
 * the Listener through notifyListener. All instances share one lazily created background handler.
 */
package app.monitor;

import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.thread.BackgroundHandler;
import boot.AppSettings;
import com.lantavia.lambada.cs.CleanState;
import control.ControlStageConfig;
import control.EventIdFilter;
import reporting.ErrorReporter2;
import logging.TaggedLogger;
import org.json.JSONException;
import lifecycle.LifecycleBase;
import lifecycle.ListenerCallback;
import listener.ListenerEvent;
import packages.PackageRegistry;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractNotificationListener extends LifecycleBase {

    public static final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();
    public static final TaggedLogger logger = TaggedLogger.getInstance();
    /**
     * Created lazily by getSharedHandlerThread and cleared by releaseSharedHandlerThread; both
     * guard it with the class monitor, so a release followed by a get yields a new handler.
     */
    public static BackgroundHandler sharedHandlerThread;

    /**
     * Receives events. deliver gets events converted by deliverEvent, and deliverDirect gets the
     * raw events passed by notifyListener; both get this sensor as the callback.
     */
    public interface Listener {
        public void deliver(ListenerEvent event, ListenerCallback callback);
        public void deliverDirect(AppEvent event, ListenerCallback callback);
    }

    /**
     * Static and shared by all sensors, so an OutOfMemoryError while creating any one of them
     * pauses creation of every sensor for OUT_OF_MEMORY_PAUSE (60 s); zero means no error has been
     * recorded.
     */
    public static volatile long lastOutOfMemoryTime = 0;
    private static final long OUT_OF_MEMORY_PAUSE = 60 * 1000L;

    /**
     * Filled from config.getBlacklistedEvents() in refreshFilters; being static, it holds the set
     * from whichever instance refreshed last; null means no type is excluded.
     */
    public static Set<EventType> activeTypes;

    /**
     * Set from the minimum or the maximum activation state depending on whether the clean state is
     * clean; read by notifyListener, shouldEnable and getActiveTypes.
     */
    public @NonNull static EventIdFilter filter = EventIdFilter.empty();

    public volatile boolean initialized = false;
    public volatile boolean destroyed = false;

    public final String tag;
    public final Set<EventType> types;
    /**
     * Cleared by disableCreate on the first update after creation; after that, update returns
     * early while the sensor stays initialized.
     */
    public boolean createAllowed = true;
    public boolean enabled = false;
    /**
     * Set by setEnabledForced; while true, refreshFilters leaves enabled alone and isActive stays
     * true until the sensor is destroyed.
     */
    public boolean forced = false;
    /**
     * Only ever try-locked by update, so concurrent updates are dropped rather than queued.
     */
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Guards filter, activeTypes and cleanAtStart between the writer refreshFilters and the
     * readers notifyListener and getActiveTypes.
     */
    public static final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    public Listener listener;
    public boolean cleanAtStart = false;

    public AbstractNotificationListener(@NonNull Set<EventType> types) {
        this(types, null);
    }

    public AbstractNotificationListener(@NonNull Set<EventType> types, String[] features) {
        super(features);

        Objects.requireNonNull(types);
        this.types = types;
        this.tag = logger.tagFor(this);
    }

    public static void releaseSharedHandlerThread() {
        synchronized (AbstractNotificationListener.class) {
            if (sharedHandlerThread != null) {
                sharedHandlerThread.stop();
                sharedHandlerThread = null;
            }
        }
    }

    @NonNull
    public static BackgroundHandler getSharedHandlerThread() {
        synchronized (AbstractNotificationListener.class) {
            if (sharedHandlerThread == null) {
                sharedHandlerThread =
                        new BackgroundHandler("LAMBADA_SHARED_SENSOR_HANDLER_THREAD");
            }
            return sharedHandlerThread;
        }
    }

    /**
     * Filters are refreshed first because they set enabled. When enabled and not blocked, an
     * uncreated sensor is created unless an out-of-memory pause is running, and an already created
     * one has createAllowed cleared. When disabled or blocked, a created sensor is destroyed and
     * marked so. Exceptions from creation are reported and leave initialized false, so the next
     * update tries again.
     */
    public void update(@NonNull AppContext appContext) {
        // do not attempt to update from multiple threads at the same time
        if (!lock.tryLock()) {
            return;
        }

        try {
            ControlStageConfig config = ControlStageConfig.getInstance(appContext);
            CleanState cleanState = CleanState.getInstance(appContext);

            // refresh the filters before deciding whether to create or destroy
            refreshFilters(config, cleanState);

            if (enabled && !isBlocked(appContext)) {
                if (initialized && !createAllowed) {
                    return;
                }

                if (initialized) {
                    disableCreate();
                } else {
                    try {
                        // creation stays paused for a while after an out of memory error
                        if (!recentlyOutOfMemory()) {
                            // Cleared before creation so isActive no longer excludes a sensor that
                            // was destroyed earlier.
                            destroyed = false;
                            logger.debug(tag, "Calling onCreate");
                            onServiceCreate(appContext);
                            // Set only after onServiceCreate returns without throwing.
                            initialized = true;
                        }
                    } catch (OutOfMemoryError error) {
                        // elapsedRealtime counts from boot and ignores wall-clock changes, so the
                        // pause length cannot be skewed by a clock adjustment.
                        lastOutOfMemoryTime = SystemClock.elapsedRealtime();
                        errorReporter.report(new Exception("Handled OOME during creation", error));
                        try {
                            // Undoes whatever the partial creation registered; its own exceptions
                            // are swallowed so the reported OOME is the only outcome.
                            onServiceDestroy(appContext);
                        } catch (Exception iError)  {
                            // If sensor creation fails, then avoid runtime exceptions here
                        }
                    } catch (Exception exception) {
                        errorReporter.report(exception);
                    }
                }
            } else if (initialized) {
                logger.debug(tag, "Calling onDestroy for " + getClass().getSimpleName());
                onServiceDestroy(appContext);
                markDestroyed();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only BX events go further, and only while BX scan is enabled. ListenerEvent.create converts
     * the event: a JSONException is reported, and a NoSuchFieldException silently drops the event.
     * A missing listener is reported instead of delivered.
     */
    public final void deliverEvent(@NonNull AppContext appContext, @NonNull AppEvent event) {
        final ControlStageConfig config = ControlStageConfig.getInstance(appContext);
        final PackageRegistry packageRegistry = PackageRegistry.getInstance(appContext);
        if (!config.isBxScanEnabled() || !config.isBxEvent(event)) {
            return;
        }

        ListenerEvent listenerEvent = null;
        try {
            listenerEvent = ListenerEvent.create(appContext, packageRegistry, event);
        } catch (JSONException exception) {
            errorReporter.report(exception);
            return;
        } catch (NoSuchFieldException exception) {
            return;
        }

        if (listener == null) {
            errorReporter.report(new IllegalStateException("No listener"));
            return;
        }

        listener.deliver(listenerEvent, this);
    }

    public void setEnabledForced() {
        forced = true;
        setEnabled(true);
    }

    public void markDestroyed() {
        this.initialized = false;
        this.destroyed = true;
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Holding the write lock means readers never see a filter paired with an activeTypes from a
     * different refresh. Unless forced, enabled becomes true if any own type is a BX event, and
     * otherwise takes the value of shouldEnable. shouldEnable sees the new filter and cleanAtStart
     * because they are assigned first.
     */
    public void refreshFilters(@NonNull ControlStageConfig config,
                               @NonNull CleanState cleanState) {
        stateLock.writeLock().lock();
        try {
            activeTypes = config.getBlacklistedEvents();

            if (cleanState.isClean()) {
                filter = config.getMinActivationState();
            } else {
                filter = config.getMaxActivationState();
            }

            cleanAtStart = cleanState.isCleanAtStart(this);

            // unless forced, enable when a BX event matches or the filters allow it
            if (!forced) {
                if (matchesAnyType(config)) {
                    setEnabled(true);
                } else {
                    setEnabled(shouldEnable(config, cleanState));
                }
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * True when BX scan is enabled and at least one of this sensor's types is in the BX event set;
     * a null set counts as no match.
     */
    public final boolean matchesAnyType(@NonNull ControlStageConfig config) {
        if (!config.isBxScanEnabled()) {
            return false;
        }

        final Set<EventType> events = config.getBxEvents();
        if (events == null) {
            return false;
        }

        for (final EventType type : types) {
            if (events.contains(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * False when the activation range is empty or every own type is in activeTypes. Otherwise a
     * sensor that was clean at start is enabled while the state is still clean, regardless of
     * filter; else some own type must match filter. Example: types {A, B}, activeTypes {A}, filter
     * matches only A; B clears allFilteredOut, A sets allowedByFilter, so the result is true.
     */
    public final boolean shouldEnable(@NonNull ControlStageConfig config,
                                      @NonNull CleanState cleanState) {
        if (config.isActivationRangeEmpty()) {
            return false;
        }

        // Starts true only when an exclusion set exists; with null, nothing counts as filtered
        // out.
        boolean allFilteredOut = activeTypes != null;
        boolean allowedByFilter = false;

        for (final EventType type : types) {
            if (activeTypes != null && !activeTypes.contains(type)) {
                allFilteredOut = false;
                if (allowedByFilter) {
                    break;
                }
            }

            if (!filter.matches(type)) {
                continue;
            }

            allowedByFilter = true;
            if (!allFilteredOut) { // both flags are settled, no need to keep looping
                break;
            }
        }

        if (allFilteredOut) {
            return false;
        }

        if (cleanAtStart && cleanState.isClean()) {
            return true;
        }

        return allowedByFilter;
    }

    /**
     * Needs a non-null clean state that is clean, a sensor that was clean at start, a tracked
     * event, and an event that is not in its init state.
     */
    public final boolean shouldReportLongTime(@NonNull AppEvent event, CleanState cleanState) {
        return cleanState != null && cleanState.isClean() && cleanAtStart
                && CleanState.isTracked(event)
                && !event.isInitState();
    }

    /**
     * Example: an error at 100000 ms checked at 130000 ms gives 30000 < 60000, so creation is
     * still paused; at 160000 ms it may resume.
     */
    public final boolean recentlyOutOfMemory() {
        if (lastOutOfMemoryTime == 0) {
            return false;
        } else {
            return SystemClock.elapsedRealtime() - lastOutOfMemoryTime < OUT_OF_MEMORY_PAUSE;
        }
    }

    public void disableCreate() {
        this.createAllowed = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Called by update when the sensor is to be created; by default the lifecycle's onCreate. */
    public void onServiceCreate(AppContext appContext) {
        onCreate(appContext);
    }

    /** Called when the sensor is to be torn down; by default the lifecycle's onDestroy. */
    public void onServiceDestroy(AppContext appContext) {
        onDestroy(appContext);
    }

    /** The packages this sensor watches; null when it watches none of its own. */
    public List<String> listPackages(AppContext appContext, boolean refresh) {
        return null;
    }

    public String[] getPackages() {
        return null;
    }

    /**
     * Only reports a type outside this sensor's set; dispatch still processes the event.
     */
    public final void checkType(@NonNull AppEvent event) {
        if (!this.types.contains(event.getType())) {
            errorReporter.report(new IllegalArgumentException(event.getType().name()));
        }
    }

    /**
     * A null package name is never treated as ignored.
     */
    public final boolean isIgnored(String packageName) {
        if (packageName == null) {
            return false;
        }

        return AppSettings.getInstance().isPackageIgnored(packageName);
    }

    public void dispatch(@NonNull AppEvent event) {
        final AppContext appContext = AppContext.requireInstance();

        // Each delivery path runs in its own try block, so an exception in deliverEvent does not
        // stop sendLongTimeEvent.
        checkType(event);

        try {
            deliverEvent(appContext, event);
        } catch (Exception exception) {
            errorReporter.report(exception);
        }

        try {
            sendLongTimeEvent(appContext, event);
        } catch (Exception exception) {
            errorReporter.report(exception);
        }
    }

    //add the event to the listener
    public final void notifyListener(@NonNull AppEvent event) {
        // The checks run under the read lock, but the listener is called after the lock is
        // released, so a slow listener never blocks refreshFilters. The event is dropped if the
        // filter is empty, does not match the type, or the type is in activeTypes.
        stateLock.readLock().lock();
        try {
            if (filter.isEmpty()) {
                return;
            }

            if (!filter.matches(event.getType())) {
                return;
            }

            if (activeTypes != null && activeTypes.contains(event.getType())) {
                return;
            }
        } finally {
            stateLock.readLock().unlock();
        }

        if (listener == null) {
            errorReporter.report(new IllegalStateException("No listener"));
            return;
        }
        listener.deliverDirect(event, this);
    }

    //add the long time event field in the event
    public final void sendLongTimeEvent(@NonNull AppContext appContext, @NonNull AppEvent event) {
        final ControlStageConfig config = ControlStageConfig.getInstance(appContext);
        // Skips every event while the activation range is empty or the package is ignored;
        // otherwise events are forwarded only while isActive.
        if (config.isActivationRangeEmpty() || isIgnored(event.getPackageName())) {
            return;
        }

        final CleanState cleanState = CleanState.getInstance(appContext);
        if (isActive()) {
            final boolean longTime = shouldReportLongTime(event, cleanState);
            if (longTime) {
                final long longTimeValue = cleanState.getTimeInCleanState();
                // Added before notifyListener so the delivered event already carries the field.
                event.put(EventField.LONG_TIME_IN_CLEAN_STATE, longTimeValue);
            }

            notifyListener(event);

            if (longTime) {
                String packageNameToWaitFor = null;
                try {
                    packageNameToWaitFor = event.getPackageName();
                } catch (Exception exception) {
                    // No name
                }
                // Runs after delivery; if reading the package name throws, null is passed instead.
                cleanState.waitForPackage(packageNameToWaitFor);
            }
        }
    }

    @NonNull
    public Set<EventType> getActiveTypes() {
        stateLock.readLock().lock();
        try {
            // The result depends on the static filter at the moment of the call.
            return filter.filterEvents(types);
        } finally {
            stateLock.readLock().unlock();
        }
    }

    @NonNull
    public Set<EventType> getTypes() {
        return types;
    }

    @NonNull
    public final Handler getHandler() {
        return getSharedHandlerThread().getHandler();
    }

    /**
     * forced keeps the sensor active even when refreshFilters would disable it, but destruction
     * always overrides both flags.
     */
    public boolean isActive() {
        return (enabled || forced) && !destroyed;
    }
}

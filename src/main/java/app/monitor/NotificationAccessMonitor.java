/*
 * Tracks which packages appear in the system's enabled notification listener setting and
 * dispatches an event when a package gains or loses that access. applyState parses the setting
 * into package names and reports each name missing from knownListeners as a low-level event. It
 * then removes names that are no longer present and reports them as high-level events when they
 * are tracked. knownListeners is loaded from preferences on the first call and saved back whenever
 * it changed.
 */
package app.monitor;

import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.lambada.core.ThreatLists;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import logging.TaggedLogger;
import packages.PackageId;
import packages.PackageRecord;
import packages.PackageRegistry;

/**
 * Monitors which packages hold the notification access permission and reports
 * packages that gain or lose it.
 */
public class NotificationAccessMonitor extends BaseStateMonitor {

    /**
     * Replaced on the isFirst reload; every membership change happens while holding the set's own
     * lock.
     */
    public Set<String> knownListeners;
    public final TaggedLogger logger;


    public static NotificationAccessMonitor instance;

    /**
     * @param logger the logger instance
     */
    public NotificationAccessMonitor(@NonNull final TaggedLogger logger) {

        // The parent class is notified for each supported event type
        //
        super(new HashSet<EventType>(Arrays.asList(EventType.LMB_PERM_NOTIFICATION_ACCESS)),
                "LAMBADA_NOTIFICATION_LISTENERS_KEY");

        this.knownListeners = new HashSet<>();
        this.logger = logger;
    }

    /**
     * Compare the enabled notification listeners with the known set and report changes.
     *
     * @param isFirst true to reload the known set from preferences first
     */
    @Override
    public void applyState(boolean isFirst) {

        // Reload the known set from preferences, working on a copy of the stored set
        //
        if (isFirst)
            this.knownListeners = new HashSet<>(getPrefs().getStringSet("LAMBADA_NOTIFICATION_LISTENERS_KEY", new HashSet<String>()));

        // Skip any call that comes before we are ready
        //
        if (getContext() == null || !isActive())
            return;

        // Whether the known set changed
        boolean update = false;

        // Parse the package names from the enabled listener components
        //
        final String s = Settings.Secure.getString(getResolver(), "enabled_notification_listeners");
        // Example: "a.b/a.b.Listen:c.d/c.d.Svc" splits on ':' into two components and on '/' into
        // the packages a.b and c.d. Empty pieces are skipped, and a package with two listeners
        // appears twice but is reported only once.
        final List<String> current = new ArrayList<String>();

        if (null != s && s.length() > 0) {
            for (String component : s.split(":")) {
                if (!component.isEmpty()) {
                    String base = component.split("/")[0];
                    if (base == null || base.isEmpty())
                        continue;
                    current.add(base);
                }
            }
        }

        // Add new elements and report them
        //
        for (final String pkg : current) {

            // Always check that service is still active
            //
            if (!isActive())
                return;

            final boolean contains;

            // The check and the insert happen under one lock, so concurrent calls on the same set
            // report a new package only once.
            synchronized(knownListeners) {
                contains = knownListeners.contains(pkg);

                // Add any new packages to the set
                //
                if (!contains) {
                    knownListeners.add(pkg);
                }
            }

            // An early return on inactivity anywhere in either loop skips the save at the end,
            // leaving the set changes made so far in memory only.
            if (!contains) {
                update = true;

                // isFirst is passed into each event so reports from the initial reload can be told
                // apart.
                final AppEvent event = new AppEvent(
                        EventType.LMB_PERM_NOTIFICATION_ACCESS, pkg, isFirst)
                        .put(EventField.INTEGER_ACTION, ThreatLists.LEVEL_LOW);

                // Add the accessibility setting in case that is relevant
                //
                event.put(EventField.BOOLEAN_HAS_ACCESSIBILITY_ENABLED,
                    AccessibilityServiceMonitor.getInstance().isServiceEnabled(pkg));

                // The first run time is added only when the registry holds a record for the
                // package.
                final PackageRecord record = PackageRegistry.getInstance(getContext()).getRecord(new PackageId(pkg));

                if (record != null) {
                    event.put(EventField.LONG_FIRST_RUN_TIME, record.getFirstRunTime());
                }

                dispatch(event);
            }
        }

        // Check for apps removed from the list
        //
        synchronized(knownListeners) {

            // Entries are removed through the iterator while the lock is held, so the set is never
            // modified outside the iteration.
            for (Iterator<String> it = knownListeners.iterator(); it.hasNext();) {

                // Always check that service is still active
                //
                if (!isActive())
                    return;

                final String listener = it.next();

                // Untracked packages still leave the set; only their event is skipped.
                if (!current.contains(listener)) {
                    update = true;
                    it.remove();

                    // Only report removals for tracked packages
                    //
                    if (InstallMonitor.getInstance().isTracked(listener)) {

                        // ThreatLists.LEVEL_HIGH marks a loss of access, against LEVEL_LOW for a
                        // gain.
                        final AppEvent event = new AppEvent(
                                EventType.LMB_PERM_NOTIFICATION_ACCESS, listener, isFirst)
                                .put(EventField.INTEGER_ACTION, ThreatLists.LEVEL_HIGH);

                        // Add the accessibility setting in case that is relevant
                        //
                        event.put(EventField.BOOLEAN_HAS_ACCESSIBILITY_ENABLED,
                                AccessibilityServiceMonitor.getInstance().isServiceEnabled(listener));

                        final PackageRecord record = PackageRegistry.getInstance(getContext()).getRecord(new PackageId(listener));

                        if (record != null) {
                            event.put(EventField.LONG_FIRST_RUN_TIME, record.getFirstRunTime());
                        }

                        dispatch(event);
                    }
                }
            }
        }

        // Update the preference list
        //
        if (update)
            saveValue(knownListeners);
    }


    /**
     * Get singleton instance of NotificationAccessMonitor.
     *
     * <p>Creates the instance if it doesn't exist. This method is thread-safe.</p>
     *
     * @return singleton instance
     */
    @NonNull
    synchronized public static NotificationAccessMonitor getInstance() {

        // The logger comes from TaggedLogger.getInstance on the first call.
        if (instance == null) {
            instance = new NotificationAccessMonitor(TaggedLogger.getInstance());
        }

        return instance;
    }
}

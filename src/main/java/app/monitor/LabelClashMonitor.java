/*
 * Reports packages whose application label is also used by other valid, non-excluded packages.
 * onServiceCreate sets the registry and settings, subscribes to package changes and starts
 * ScanThread, which reloads the registry and checks every non-system, non-excluded, non-ignored
 * package once. Change and removal callbacks check a single package through the same checkClashes
 * method. That method collects the other holders of the label with their signatures and dispatches
 * at most one event per checked package. Every path returns early while registry is still null.
 */
package app.monitor;

import android.content.pm.PackageInfo;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.AppContext;
import boot.AppSettings;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import packages.PackageChangeListener;
import packages.PackageId;
import packages.PackageRecord;
import packages.PackageRegistry;
import packages.PackageSignature;
import time.TimestampPair;

/**
 * Reports packages whose application label is also used by other packages.
 *
 * <p>Listens for package changes and scans all known packages in a background
 * thread when created.</p>
 */
public class LabelClashMonitor extends AbstractNotificationListener implements PackageChangeListener {

    /**
     * Singleton, set only by getInstance.
     */
    public static LabelClashMonitor instance;

    /**
     * Null until onServiceCreate; checkClashes treats a null settings as excluding nothing.
     */
    public AppSettings settings;
    /**
     * Null until onServiceCreate, and checkClashes does nothing while it is null.
     */
    public PackageRegistry registry;

    public LabelClashMonitor() {

        // The parent class is notified for each supported event type
        //
        super(new HashSet<EventType>(Collections.singletonList(EventType.LMB_APP_LABEL_CLASH)));
    }


    // Wrapper method for inner class to access private field
    //
    public static PackageRegistry getRegistry(LabelClashMonitor monitor) {

        return monitor.registry;
    }

    // Wrapper handing inner class reference to user settings
    //
    public static AppSettings getSettings(LabelClashMonitor monitor) {

        return monitor.settings;
    }

    /**
     * Check a package for label clashes after its label changed.
     *
     * @param pkg package identifier to check
     * @param label package application label to check
     * @param ts timestamp of the change
     * @param ran elapsed realtime of the change
     */
    public void checkLabelClash(@NonNull final PackageId pkg, final String label,
            final long ts, final long ran) {

        // Marks the event as triggered by a label change and as not part of the initial scan.
        checkClashes(pkg, label, false,
            false, true, ts, ran);
    }


    /**
     * Check a package for label clashes with other packages.
     *
     * @param pkg package to check
     * @param label application label of the package
     * @param ignored skip the check when true
     * @param isFirst passed to the event to mark the initial scan
     * @param labelChanged true when the check was triggered by a label change
     * @param ts timestamp of the check
     * @param ran elapsed realtime of the check
     */
    public void checkClashes(@NonNull final PackageId pkg, final String label, final boolean ignored,
                             final boolean isFirst, final boolean labelChanged, final long ts, final long ran) {

        // Skip ignored packages, missing labels and calls before the registry is ready
        //
        if (ignored || label == null || label.isEmpty() || registry == null)
            return;

        // Find all packages that declare the same label as the test target
        //
        final Set<PackageId> packages = registry.getPackagesByLabel(label);

        // Keep formatted list of colliding names
        //
        final JSONArray collisions = new JSONArray();

        // Keep formatted list of colliding signatures
        //
        final JSONArray signatures = new JSONArray();

        // The loop keeps collisions and signatures aligned by index, so entry i of each array
        // describes the same package.
        for (PackageId element : packages) {

            // Only inspect packages that don't match the test target
            //
            if (element.equals(pkg))
                continue;

            // Skip excluded packages
            //
            if (null != settings && settings.isExcludedPackage(element.toString()))
                continue;

            // Packages in the label index without a record, or with an invalid record, are left
            // out of both arrays.
            final PackageRecord record = registry.getRecord(element);

            // Only report valid records
            //
            if (null != record && record.isValid()) {

                final PackageSignature signature = record.getSignature();

                collisions.put(element.toString());
                // JSONObject.NULL keeps a slot for a record without a signature so the index
                // pairing holds. Example: a label held by target A, by B (valid, signed) and by C
                // (invalid) yields collisions [B] and signatures [B's signature].
                signatures.put(signature != null ? signature.toString() : JSONObject.NULL);
            }
        }

        // Skip directly if there are no matches
        //
        if (collisions.length() == 0)
            return;

        // Create new payload object
        //
        final AppEvent event = new AppEvent(EventType.LMB_APP_LABEL_CLASH, pkg.toString(), isFirst, ts, ran);

        // The event is attributed to the checked package and carries isFirst and the caller's
        // timestamps.
        event.put(EventField.STRING_APPLICATION_LABEL, label);

        // Send a list of any packages and signatures that return the same application label
        //
        event.put(EventField.ARRAY_CLASH_PACKAGES, collisions);
        event.put(EventField.ARRAY_CLASH_MD5S, signatures);

        // Set the flag indicating this event was generated by a change to the application label
        //
        if (labelChanged)
            event.put(EventField.BOOLEAN_TRIGGERED_BY_LABEL_CHANGE, Boolean.TRUE);

        // Dispatch the completed event
        //
        dispatch(event);
    }


    /**
     * Thread for detecting label clashes in all packages installed
     */
    public class ScanThread extends Thread {

        public final AppContext context;

        /**
         * Create new scan thread instance.
         *
         * @param context the application context
         */
        public ScanThread(@NonNull final AppContext context) {

            this.context = context;
        }

        @Override
        public void run() {

            // Both clocks are read once before the loop, so every event from one scan shares the
            // same wall-clock and elapsed-realtime values.
            final long ts = System.currentTimeMillis();
            final long ran = SystemClock.elapsedRealtime();

            // Reload the registry
            //
            getRegistry(LabelClashMonitor.this).load();

            // The registry is reloaded before iterating so the scan sees current records. The loop
            // stops as soon as the monitor becomes inactive, and later packages stay unchecked
            // until a change callback reaches them.
            for (final PackageRecord record : getRegistry(LabelClashMonitor.this).getAllRecords(false)) {

                // Check if no longer active
                //
                if (!isActive()) {

                    break;

                } else {

                    // Only inspect non-system packages since duplicates are expected for those
                    //
                    final PackageId pkg = record.getPackageId();

                    if (!pkg.isSystem()) {

                        // Do not check excluded packages
                        //
                        if (null == getSettings(LabelClashMonitor.this) || !getSettings(LabelClashMonitor.this).isExcludedPackage(pkg.toString())) {

                            // Skip ignored packages
                            //
                            if (!record.isIgnored()) {

                                // Scan events are marked isFirst and not as label changes. A clash
                                // between two scanned packages is reported once from each side,
                                // because both are checked.
                                checkClashes(pkg, record.getLabel(), false,
                                    true, false, ts, ran);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Called when a package is updated; nothing is checked here.
     *
     * @param context the application context
     * @param pkg the package identifier
     * @param signature the package record
     * @param timestamps the timestamps from package event
     */
    @Override
    public void onPackageRemoved(
            @NonNull final AppContext context,
            @NonNull final PackageId pkg,
            @NonNull final PackageRecord signature,
            @NonNull final TimestampPair timestamps) {
    }


    /**
     * Called when a package record changes.
     *
     * <p>Checks label clashes unless the label is unchanged.</p>
     *
     * @param context the application context
     * @param pkg the package identifier
     * @param before the package record before the change (may be null)
     * @param after the package record after the change
     * @param info the package information
     * @param timestamps the timestamps from package event
     */
    @Override
    public void onPackageUpdated(
            @NonNull final AppContext context,
            @NonNull final PackageId pkg,
            final PackageRecord before,
            @NonNull final PackageRecord after,
            final PackageInfo info,
            @NonNull final TimestampPair timestamps) {

        // Get the package label to check for label clashes
        //
        final String af = after.getLabel();

        // Objects.equals treats two null labels as equal, so that case also returns; with no
        // earlier record the check always runs. This path passes labelChanged as true when an
        // earlier record exists, since the label then differs from it.
        if (before != null && Objects.equals(before.getLabel(), af))
            return;

        checkClashes(pkg, af, after.isIgnored(),
                false, before != null,
                timestamps.getSynced().getMillis(),
                timestamps.getElapsed().getMillis());
    }


    /**
     * Checks label clashes for the given package record.
     *
     * @param context the application context
     * @param pkg the package identifier
     * @param signature the package record
     * @param info the package information (may be null)
     * @param timestamps the timestamps from package event
     */
    @Override
    public void onPackageAdded(
            @NonNull final AppContext context,
            @NonNull final PackageId pkg,
            @NonNull final PackageRecord signature,
            final PackageInfo info,
            @NonNull final TimestampPair timestamps) {

        // checkClashes skips the removed package itself by equality, so only the other packages
        // that share its label are listed.
        checkClashes(pkg, signature.getLabel(), signature.isIgnored(),
                false, false,
                timestamps.getSynced().getMillis(),
                timestamps.getElapsed().getMillis());
    }


    @Override
    public void onDestroy(@NonNull final AppContext context) {

        // Remove the listener
        //
        PackageRegistry.getInstance(context).removeListener(this);
    }


    @Override
    synchronized public void onServiceCreate(@NonNull AppContext context) {

        // Initialize the registry and settings
        //
        this.registry = PackageRegistry.getInstance(context);
        // Registry and settings are assigned before the listener is added and the scan starts, so
        // both the callbacks and the scan thread find them set.
        this.settings = AppSettings.getInstance();

        // Listen for package changed events
        //
        this.registry.addListener(this);

        // Start the scan thread
        //
        new ScanThread(context).start();
    }


    /**
     * Get singleton instance of LabelClashMonitor.
     *
     * <p>Creates the instance if it doesn't exist. This method is thread-safe.</p>
     *
     * @return singleton instance
     */
    @NonNull
    synchronized public static LabelClashMonitor getInstance() {

        if (instance == null) {
            // Created with no arguments; the registry and settings arrive later in
            // onServiceCreate.
            instance = new LabelClashMonitor();
        }

        return instance;
    }
}

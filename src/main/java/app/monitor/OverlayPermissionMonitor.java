/*
 * Keeps a list of installed apps that request SYSTEM_ALERT_WINDOW, with each app's uid, target SDK
 * and last known grant state, and emits an LMB_PERM_OVERLAY event when that state flips.
 * onServiceCreate loads the package registry, builds the list, reads every grant state from
 * AppOpsManager and then subscribes to package changes. After that, added or updated packages are
 * appended and removed ones are dropped, while disableCreate rechecks all known states and
 * dispatches one event per change. Every read and write of the list happens under the one
 * ReentrantLock; refreshStates does not lock and relies on its caller holding the lock.
 */
package app.monitor;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.AppContext;
import errors.ErrorReporter;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import logging.TaggedLogger;
import packages.PackageChangeListener;
import packages.PackageId;
import packages.PackageRecord;
import packages.PackageRegistry;
import time.TimestampPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import android.content.pm.PackageManager;

/**
 * Tracks the installed apps that request the overlay permission and reports changes of its grant state.
 */
public class OverlayPermissionMonitor
        extends AbstractNotificationListener
        implements PackageChangeListener
{

    /**
     * Lazily created singleton; the constructor needs AppContext.requireInstance() to succeed.
     */
    public static OverlayPermissionMonitor instance;

    /** entry can be null */
    public List<OverlayEntry> overlayEntries = new ArrayList<>();

    public final ErrorReporter crashReporter;

    /**
     * Set in onServiceCreate; addIfOverlayRequested and buildEntries use it, so they can only run
     * after that.
     */
    public PackageRegistry packageHelper;

    public final AppContext context;

    /**
     * Guards overlayEntries, including the whole-list replacement in onServiceCreate.
     */
    public final ReentrantLock lock = new ReentrantLock();

    public final TaggedLogger logger;

// ---------------------------------------------------------------------------------------------

    public OverlayPermissionMonitor() {
        super(new HashSet<>(Arrays.asList(
                EventType.LMB_PERM_OVERLAY
        )));
        this.crashReporter = ErrorReporter.getInstance();
        this.logger = TaggedLogger.getInstance();
        this.context = AppContext.requireInstance();
    }

    @NonNull
    public static synchronized OverlayPermissionMonitor getInstance() {
        if (instance == null) {
            instance = new OverlayPermissionMonitor();
        }
        return instance;
    }

// ---------------------------------------------------------------------------------------------

    /**
     * Returns false if the list of overlay permission states is empty.
     *
     * @return true if the permission is granted for the given package
     */
    public boolean isOverlayAllowed(@NonNull PackageId packageKey) {
        // Returns false for an unknown package and for an entry whose state is null or FALSE; a
        // caught exception is reported and also yields false.
        lock.lock();
        try {
            if (overlayEntries.isEmpty()) {
                return false;
            }
            for (OverlayEntry overlayEntry : overlayEntries) {
                if (overlayEntry.allowed != null) {
                    if (overlayEntry.packageKey.equals(packageKey) && overlayEntry.allowed) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            crashReporter.report(e);
        }
        finally {
            lock.unlock();
        }
        return false;
    }

    @Override
    public void disableCreate() {
        recheckAll();
    }

    public final void recheckAll() {
        lock.lock();
        try {
            AppOpsManager appOpsManager = context.getAppOpsManager();
            for (OverlayEntry overlayEntry : overlayEntries) {
                if (overlayEntry.allowed == null) {
                    // state unknown
                    continue;
                }
                // A null reading leaves the stored value as it is, so the next call compares
                // against the same old state.
                Boolean allowed = checkOverlayOp(overlayEntry, appOpsManager);
                if (allowed == null) {
                    // we cannot say for sure
                    continue;
                }
                // Example: if the stored state is FALSE and the op now reads as allowed, one event
                // with state 1 is sent and TRUE is stored; an unchanged reading sends nothing.
                if (overlayEntry.allowed.booleanValue() != allowed.booleanValue()) {
                    notifyChange(overlayEntry.packageKey, overlayEntry.label, allowed);
                    overlayEntry.setAllowed(allowed);
                }
            }
        }
        catch (Exception e) {
            crashReporter.report(e);
        }
        finally {
            lock.unlock();
        }
    }

    public final void notifyChange(
            @NonNull PackageId packageKey,
            String label,
            boolean allowed
    ) {
        // The event is keyed by the package id string, and its state is 1 for granted and 0
        // otherwise.
        AppEvent event = new AppEvent(EventType.LMB_PERM_OVERLAY, packageKey.toString())
                .put(EventField.STRING_APPLICATION_LABEL, label)
                .put(EventField.INTEGER_STATE, allowed ? 1 : 0)
                .put(EventField.INTEGER_TYPE, 2);
        dispatch(event);
    }

    /**
     * Called for added and updated packages. A package already in the list is left untouched, so
     * an update never changes its stored label or state.
     */
    public final void addIfOverlayRequested(
            @NonNull PackageId packageKey,
            @NonNull PackageRecord record
    ) {
        PackageInfo packageInfo = packageHelper.getPackageInfo(
                packageKey,
                PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA
        );
        if (packageInfo == null) {
            return;
        }
        if (!hasOverlayPermission(packageInfo)) {
            return;
        }
        String label = record.getLabel();
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        if (appInfo == null) {
            return;
        }
        // The package lookup runs before the lock is taken, so only the check and the insert are
        // serialized.
        lock.lock();
        try {
            if (!containsEntry(packageKey, overlayEntries)) {
                // New entries start as FALSE, so if the permission is already granted, the next
                // recheckAll reports it as a change to granted.
                OverlayEntry entry = new OverlayEntry(label, packageKey, appInfo.uid, appInfo.targetSdkVersion, Boolean.FALSE);
                overlayEntries.add(entry);
            }
        }
        catch (Exception e) {
            crashReporter.report(e);
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Builds a new list from the given ids without touching overlayEntries. It leaves out packages
     * the registry cannot resolve, packages without application info and packages that do not
     * request the permission. Every entry starts as FALSE until refreshStates fills in its state.
     */
    public final List<OverlayEntry> buildEntries(Set<PackageId> packageKeys) {
        List<OverlayEntry> entries = new ArrayList<>();
        for (PackageId packageKey : packageKeys) {
            PackageInfo packageInfo = packageHelper.getPackageInfo(
                    packageKey,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA
            );
            if (packageInfo == null) {
                continue;
            }
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (appInfo == null) {
                continue;
            }
            if (!hasOverlayPermission(packageInfo)) {
                // this app does not request this permission
                continue;
            }
            // Unlike addIfOverlayRequested, the label comes from the registry's record for the id.
            String label = packageHelper.getRecord(packageKey).label;
            OverlayEntry overlayEntry = new OverlayEntry(label, packageKey, appInfo.uid, appInfo.targetSdkVersion, Boolean.FALSE);
            entries.add(overlayEntry);
        }
        return entries;
    }

    /**
     * Checks whether the given list contains an instance of OverlayEntry whose packageKey
     * field equals the given key object.
     *
     * @param packageKey The package key to look for.
     * @param entries The list to inspect.
     * @return Whether such an entry exists in the given list.
     */
    public final boolean containsEntry(
            @NonNull PackageId packageKey,
            @NonNull List<OverlayEntry> entries
    ) {
        // Null entries are skipped rather than dereferenced.
        for (OverlayEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            if (entry.packageKey.equals(packageKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites each entry's state with a fresh reading, which is null when the state cannot be
     * determined; entries whose package has no registry record keep their current state. It takes
     * no lock itself, and onServiceCreate calls it with the lock held.
     */
    public final void refreshStates() {
        AppOpsManager aom = context.getAppOpsManager();
        try {
            for (OverlayEntry overlayEntry : overlayEntries) {
                PackageRecord packageRecord = packageHelper.findRecord(overlayEntry.packageKey);
                if (packageRecord == null) {
                    continue;
                }
                Boolean allowed = checkOverlayOp(overlayEntry, aom);
                overlayEntry.allowed = allowed;
            }
        }
        catch (Exception e) {
            crashReporter.report(e);
        }
    }

    /**
     * Removes every entry for the record's id, not just the first; the caller passes
     * overlayEntries while holding the lock.
     */
    public final void removeEntries(
            PackageRecord packageRecord,
            List<OverlayEntry> packageEntries) {
        PackageId packageKey = packageRecord.getId();
        Iterator<OverlayEntry> it = packageEntries.iterator();
        while (it.hasNext()) {
            OverlayEntry entry = it.next();
            if (entry.packageKey.equals(packageKey)) {
                it.remove();
            }
        }
    }

    /** @return the grant state, or null if it cannot be determined */
    public static Boolean checkOverlayOp(OverlayEntry overlayEntry, AppOpsManager appOpsManager) {
        boolean allowed;
        try {
            int mode = appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                    overlayEntry.uid,
                    overlayEntry.packageKey.toString()
            );
            // Granted means MODE_ALLOWED, or MODE_DEFAULT for an app targeting below M (API 23).
            // For example, MODE_DEFAULT gives true with targetSdk 22 and false with targetSdk 26,
            // while MODE_IGNORED gives false.
            allowed = (mode == AppOpsManager.MODE_ALLOWED ||
                    (mode == AppOpsManager.MODE_DEFAULT && OverlayEntry.getTargetSdk(overlayEntry) < Build.VERSION_CODES.M));
        }
        catch (Throwable throwable) {
            // If the check throws, the result is null (unknown) on API 29 and below, and false on
            // newer releases.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                return null;
            }
            else {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Compares by exact string against the requested permissions; a null or empty array means the
     * permission is not requested.
     */
    public static boolean hasOverlayPermission(@NonNull PackageInfo packageInfo) {
        String[] perms = packageInfo.requestedPermissions;
        if (perms == null || perms.length == 0) {
            return false;
        }
        for (String perm : perms) {
            if (TextUtils.equals(perm, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One tracked app: its identity fields are fixed at creation, and only the grant state changes
     * afterwards.
     */
    public static class OverlayEntry {
        public final String label;
        public final PackageId packageKey;
        public final int uid;
        public final int targetSdk;
        /** null if the state could not be determined */
        public Boolean allowed;

        public OverlayEntry(
                String label,
                PackageId packageKey,
                int uid,
                int targetSdk,
                Boolean allowed
        ) {
            this.label = label;
            this.packageKey = packageKey;
            this.uid = uid;
            this.targetSdk = targetSdk;
            this.allowed = allowed;
        }

        @NonNull
        @Override
        public String toString() {
            // Keeps Object's default text of class name and hash, not the fields.
            return super.toString();
        }

        public static int getTargetSdk(OverlayEntry overlayEntry) {
            return overlayEntry.targetSdk;
        }

        public void setAllowed(Boolean allowed) {
            this.allowed = allowed;
        }
    }

// ---------------------------------------------------------------------------------------------

    @Override
    public void onServiceDestroy(AppContext appContext) {
        // Only unsubscribes from package changes; the list stays until the next onServiceCreate
        // replaces it.
        PackageRegistry pm = PackageRegistry.getInstance(appContext);
        pm.removeListener(this);
    }

    @Override
    public void onServiceCreate(AppContext appContext) {
        logger.debug(tag, "onServiceCreate");
        packageHelper = PackageRegistry.getInstance(appContext);
        // Loads the registry before reading its ids, so the initial list covers every known
        // package.
        packageHelper.load();
        Set<PackageId> packageKeys = packageHelper.getPackageIds();
        lock.lock();
        try {
            // The list is replaced and its states are read under the lock, so isOverlayAllowed
            // never sees a half-built list.
            overlayEntries = buildEntries(packageKeys);
            refreshStates();
        }
        catch (Exception e) {
            crashReporter.report(e);
        }
        finally {
            lock.unlock();
        }
        // Subscribing after the build means change callbacks only ever work on the finished list.
        packageHelper.addListener(this);
    }

// -- PackageChangeListener ----------------------------------------------------------------------

    @Override
    public void onPackageUpdated(
            @NonNull AppContext appContext,
            @NonNull PackageId packageKey,
            PackageRecord oldPackageRecord,
            @NonNull PackageRecord newPackageRecord,
            PackageInfo packageInfo,
            @NonNull TimestampPair tsPair
    ) {
        // Adds the package only if it now requests the permission and has no entry yet; an
        // existing entry is not rebuilt.
        addIfOverlayRequested(packageKey, newPackageRecord);
    }

    @Override
    public void onPackageAdded(
            @NonNull AppContext appContext,
            @NonNull PackageId packageKey,
            @NonNull PackageRecord packageRecord,
            PackageInfo packageInfo,
            @NonNull TimestampPair tsPair
    ) {
        addIfOverlayRequested(packageKey, packageRecord);
    }

    @Override
    public void onPackageRemoved(
            @NonNull AppContext appContext,
            @NonNull PackageId packageKey,
            @NonNull PackageRecord packageRecord,
            @NonNull TimestampPair tsPair
    ) {
        lock.lock();
        try {
            // Removal uses the record's id rather than the packageKey argument.
            removeEntries(packageRecord, overlayEntries);
        }
        catch (Exception e) {
            crashReporter.report(e);
        }
        finally {
            lock.unlock();
        }
    }
}

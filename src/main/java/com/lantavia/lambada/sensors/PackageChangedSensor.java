/*
 * Watches package added, changed and removed broadcasts and turns them into app events: an app
 * that stopped being launchable, an app whose launcher icons changed, and an app whose labels
 * changed. start reloads the package registry, stores an AppSnapshot for each package in
 * packageCache, and then registers a receiver whose callbacks run on a background handler thread.
 * Each broadcast is filtered and then routed by action. Added and changed handling read the cached
 * snapshot before refreshing it, so each event compares the package as it was with how it is now.
 * lastChangedPackage and the two last-change times link icon and label events for the same
 * package. stop unregisters the receiver and stops the handler thread.
 */
package com.lantavia.lambada.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import reporting.ErrorReporter2;

import logging.TaggedLogger;

import prefs.PrefsStore;

import org.json.JSONArray;

import app.monitor.AbstractNotificationListener;
import app.monitor.LabelClashMonitor;

import packages.PackageId;
import packages.PackageRecord;
import packages.PackageRegistry;

import app.AppContext;

import app.lambada.core.IconUtils;

import app.diff.AppSnapshot;

import app.thread.BackgroundHandler;

import mivorio.InstallRecordStore;

import control.ControlStageConfig;

import startup.AppInitializer;

public class PackageChangedSensor extends AbstractNotificationListener {
    public final TaggedLogger logger2;
    public final ErrorReporter2 errorReporter2;
    public final PackageRegistry installedPackages;
    public final InstallRecordStore packageTimeStore;
    public final ControlStageConfig timeProvider;
    public final PrefsStore settings;
    /**
     * This field, lastLabelChangeTime and lastChangedPackage are shared by buildIconChangeEvent
     * and buildLabelChangeEvent; each builder reads the other's time and then writes its own.
     */
    public Long lastIconChangeTime = null;
    public Long lastLabelChangeTime = null;
    public String lastChangedPackage = null;
    public PackageChangedBroadcastReceiver receiver;

    public static PackageChangedSensor instance;

    public final BackgroundHandler handlerThread = new BackgroundHandler("LAMBADA_PACKAGE_CHANGED_SENSOR_HANDLER_THREAD");
    /**
     * Maps a package name to its latest snapshot; it is written both by the startup scan and by
     * broadcasts handled on the handler thread.
     */
    public final Map<String, AppSnapshot> packageCache = new ConcurrentHashMap<>();

    public class PackageChangedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every broadcast, before any of the null checks and before
            // AppContext.requireInstance is used below.
            AppInitializer.initialize(context);
            String action = intent.getAction();

            try {
                if (action == null) {
                    return;
                }

                Uri uri = intent.getData();
                if (uri == null) {
                    return;
                }

                // For a package URI such as "package:com.example.app", the scheme-specific part is
                // the bare package name "com.example.app".
                String packageName = uri.getSchemeSpecificPart();
                if (packageName == null) {
                    return;
                }

                PackageChangedSensor.handlePackageIntent(PackageChangedSensor.this, AppContext.requireInstance(), intent, action, packageName);
            } catch (Exception e) {
                PackageChangedSensor.getErrorReporter(PackageChangedSensor.this).report(e);
            }
        }
    }

    @NonNull
    public static synchronized PackageChangedSensor getInstance() {
        if (instance == null) {
            AppContext context = AppContext.requireInstance();
            instance = new PackageChangedSensor(ErrorReporter2.getInstance(), TaggedLogger.getInstance(), PrefsStore.getInstance(), PackageRegistry.getInstance(context), InstallRecordStore.getInstance(context), ControlStageConfig.getInstance(context));
        }
        return instance;
    }

    public PackageChangedSensor(@NonNull ErrorReporter2 errorReporter2, @NonNull TaggedLogger taggedLogger, @NonNull PrefsStore settings, @NonNull PackageRegistry installedPackages, @NonNull InstallRecordStore packageTimeStore, @NonNull ControlStageConfig cyvaRoConfig) {
        // Declares to the superclass the three event types this sensor can emit.
        super(new HashSet(Arrays.asList(new EventType[]{EventType.LMB_APP_HIDDEN_APP, EventType.LMB_APP_ICON_CHANGED, EventType.LMB_APP_LABEL_CHANGED})));
        this.errorReporter2 = errorReporter2;
        this.logger2 = taggedLogger;
        this.settings = settings;
        this.installedPackages = installedPackages;
        this.packageTimeStore = packageTimeStore;
        this.timeProvider = cyvaRoConfig;
    }

    public static ErrorReporter2 getErrorReporter(PackageChangedSensor sensor) {
        return sensor.errorReporter2;
    }

    public static void handlePackageIntent(PackageChangedSensor sensor, AppContext context, Intent intent, String action, String packageName) {
        sensor.dispatchPackageIntent(context, intent, action, packageName);
    }

    @NonNull
    public final IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_CHANGED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        return filter;
    }

    /**
     * Returns null unless the package is not launchable now and was launchable before, or has no
     * previous snapshot. For example, launchable before and not now gives an event, not launchable
     * both times gives null, and launchable now always gives null.
     */
    public AppEvent buildPackageChangeEvent(@NonNull AppContext context, @NonNull String action, @NonNull String packageName, String[] changedComponents, @NonNull AppSnapshot snap, AppSnapshot previous, PackageRecord packageRecord) {
        if (snap.isLaunchable()) {
            return null;
        }
        if (previous != null) {
            if (!previous.isLaunchable()) {
                return null;
            }
        }
        Set<String> disabledComponents = new HashSet();
        Set<String> disabledActivities = new HashSet();
        Set<String> disabledAliases = new HashSet();
        boolean packageDisabled = false;
        boolean missingInfo = false;
        // Added broadcasts pass null here, so their events carry empty component sets and
        // missingInfo stays false.
        if (changedComponents != null) {
            disabledComponents.addAll(computeDisabledComponents(changedComponents, packageName, snap, previous));
            // The package name appears in the set only when the whole package was listed as
            // changed.
            packageDisabled = disabledComponents.contains(packageName);
            // With no previous snapshot, the disabled components cannot be split into activities
            // and aliases, so those two sets stay empty and missingInfo is flagged instead.
            if (previous == null) {
                missingInfo = true;
            } else {
                // Intersects the disabled components with the previous snapshot's activity names,
                // and then with its alias names, to split them into activities and aliases.
                disabledActivities.addAll(disabledComponents);
                disabledActivities.retainAll(previous.getActivityNames());
                disabledAliases.addAll(disabledComponents);
                disabledAliases.retainAll(previous.getAliasNames());
            }
        }
        boolean update = previous != null && isUpdate(snap, previous);
        Long originalInstallTime = getOriginalInstallTime(context, packageName);
        AppEvent event = new AppEvent(EventType.LMB_APP_HIDDEN_APP, packageName).put(EventField.BOOLEAN_IS_UPDATE, update).put(EventField.STRING_ACTION, action).put(EventField.BOOLEAN_MISSING_INFO, missingInfo).put(EventField.ARRAY_APP_DISABLED_COMPONENTS, new JSONArray(disabledComponents)).put(EventField.ARRAY_APP_DISABLED_ACTIVITIES, new JSONArray(disabledActivities)).put(EventField.ARRAY_APP_DISABLED_ALIASES, new JSONArray(disabledAliases)).put(EventField.BOOLEAN_PACKAGE_DISABLED, packageDisabled).put(EventField.ARRAY_ACTIVITIES, new JSONArray(snap.getActivityNames())).put(EventField.ARRAY_ACTIVITY_ALIASES, new JSONArray(snap.getAliasNames())).put(EventField.LONG_ORIGINAL_INSTALL_REAL_TIME, originalInstallTime);
        if (packageRecord != null) {
            event.put(EventField.LONG_FIRST_RUN_TIME, packageRecord.getFirstRunTime());
        }
        return event;
    }

    public AppEvent buildIconChangeEvent(@NonNull AppContext context, @NonNull String packageName, @NonNull AppSnapshot current, @NonNull AppSnapshot previous, PackageRecord packageRecord) {
        // An invalid diff, or one with nothing left after near matches within the icon distance
        // threshold are dropped, produces no event.
        AppSnapshot.SetDiff setDiff = previous.diffTargets(current);
        if (!setDiff.isValid()) {
            return null;
        }
        setDiff.removeNear(this.timeProvider.getIconDistanceThreshold());
        if (!setDiff.hasAdded() && !setDiff.hasRemoved()) {
            return null;
        }
        Set<String> currentAliases = current.getAliasNames();
        Set<String> disabledAliases = previous.getAliasNames();
        // removeAll changes the set returned by previous.getAliasNames(), leaving the aliases that
        // existed before but are gone now.
        disabledAliases.removeAll(currentAliases);
        Long originalInstallTime = getOriginalInstallTime(context, packageName);
        long minDistance = setDiff.minDistance();
        AppEvent event = new AppEvent(EventType.LMB_APP_ICON_CHANGED, packageName).put(EventField.ARRAY_REMOVED_COMPONENTS, setDiff.getRemovedJson()).put(EventField.ARRAY_ADDED_COMPONENTS, setDiff.getAddedJson()).put(EventField.LONG_HASH_DISTANCE, minDistance).put(EventField.ARRAY_APP_DISABLED_ALIASES, new JSONArray(disabledAliases)).put(EventField.ARRAY_ACTIVITY_ALIASES, new JSONArray(currentAliases)).put(EventField.LONG_ORIGINAL_INSTALL_REAL_TIME, originalInstallTime);
        if (packageRecord != null) {
            event.put(EventField.LONG_FIRST_RUN_TIME, packageRecord.getFirstRunTime());
        }
        // Links this event to the previous one when both concern the same package. For example, in
        // onPackageChanged the label event is built first and records its time, so an icon event
        // for the same broadcast carries that label time. lastLabelChangeTime can still be null
        // here.
        if (packageName.equals(this.lastChangedPackage)) {
            event.put(EventField.LONG_LAST_CHANGE_REAL_TIME, this.lastLabelChangeTime);
        }
        this.lastIconChangeTime = event.getRealTime();
        this.lastChangedPackage = packageName;
        return event;
    }

    public AppEvent buildLabelChangeEvent(@NonNull AppContext context, @NonNull String packageName, @NonNull AppSnapshot current, @NonNull AppSnapshot previous, PackageRecord packageRecord) {
        // Unlike the icon diff, label differences are not filtered by distance, so any valid diff
        // yields an event even if nothing was added or removed.
        AppSnapshot.SetDiff setDiff = previous.diffLabels(current);
        if (!setDiff.isValid()) {
            return null;
        }
        Set<String> currentAliases = current.getAliasNames();
        Set<String> disabledAliases = previous.getAliasNames();
        disabledAliases.removeAll(currentAliases);
        Long originalInstallTime = getOriginalInstallTime(context, packageName);
        AppEvent event = new AppEvent(EventType.LMB_APP_LABEL_CHANGED, packageName).put(EventField.ARRAY_REMOVED_COMPONENTS, setDiff.getRemovedJson()).put(EventField.ARRAY_ADDED_COMPONENTS, setDiff.getAddedJson()).put(EventField.ARRAY_APP_DISABLED_ALIASES, new JSONArray(disabledAliases)).put(EventField.ARRAY_ACTIVITY_ALIASES, new JSONArray(currentAliases)).put(EventField.LONG_ORIGINAL_INSTALL_REAL_TIME, originalInstallTime);
        if (packageRecord != null) {
            event.put(EventField.LONG_FIRST_RUN_TIME, packageRecord.getFirstRunTime());
        }
        if (packageName.equals(this.lastChangedPackage)) {
            event.put(EventField.LONG_LAST_CHANGE_REAL_TIME, this.lastIconChangeTime);
        }
        this.lastLabelChangeTime = event.getRealTime();
        this.lastChangedPackage = packageName;
        return event;
    }

    @NonNull
    public Set<String> computeDisabledComponents(@NonNull String[] changedComponents, @NonNull String packageName, @NonNull AppSnapshot snapshot, AppSnapshot previous) {
        Set<String> disabledComponents = new HashSet();
        for (String component : changedComponents) {
            if (packageName.equals(component)) {
                disabledComponents.add(component);
            } else if (!snapshot.containsActivity(component)) {
                if (previous == null || previous.containsActivity(component)) {
                    disabledComponents.add(component);
                }
            }
        }
        return disabledComponents;
    }

    public final Long getOriginalInstallTime(@NonNull AppContext context, @NonNull String packageName) {
        // Returns null when the store has no record for the package, and the event then carries a
        // null install time.
        InstallRecordStore.InstallRecord record = this.packageTimeStore.getRecord(packageName);
        if (record != null) {
            return record.times.getInstallTime();
        }
        return null;
    }

    public AppSnapshot getCachedPackage(@NonNull String packageName) {
        return this.packageCache.get(packageName);
    }

    public final void scanInstalledPackages(@NonNull AppContext context) {
        // Reloads the registry first so that the records iterated here are current; refreshPackage
        // skips ignored records and caches the rest.
        this.installedPackages.reload();
        Iterator it = this.installedPackages.getRecords(true).iterator();
        while (it.hasNext()) {
            PackageRecord record = (PackageRecord) it.next();
            refreshPackage(context, record.getId().toString(), record);
        }
    }

    public boolean isUpdate(@NonNull AppSnapshot snap, @NonNull AppSnapshot previous) {
        // Counts as an update only when an earlier label is known and differs from the current
        // one; a null earlier label never counts.
        String previousName = previous.getLabel();
        if (previousName == null) {
            return false;
        }
        return !previousName.equals(snap.getLabel());
    }

    public void onPackageAdded(@NonNull AppContext context, @NonNull String packageName, @NonNull String action, PackageRecord packageRecord) {
        // The cached snapshot must be read before refreshPackage replaces it, otherwise previous
        // and current would be the same.
        AppSnapshot previous = getCachedPackage(packageName);
        AppSnapshot snap = refreshPackage(context, packageName, packageRecord);
        if (snap != null) {
            dispatch(buildPackageChangeEvent(context, action, packageName, null, snap, previous, packageRecord));
        }
    }

    public void onPackageChanged(@NonNull AppContext context, @NonNull String packageName, @NonNull String action, String[] changedComponents, PackageRecord packageRecord) {
        AppSnapshot previous = getCachedPackage(packageName);
        AppSnapshot snap = refreshPackage(context, packageName, packageRecord);
        if (snap != null) {
            AppEvent changeEvent = buildPackageChangeEvent(context, action, packageName, changedComponents, snap, previous, packageRecord);
            dispatch(changeEvent);
            // Label and icon changes are checked only when no hidden-app event was produced and an
            // earlier snapshot exists to compare against.
            if (changeEvent == null && previous != null) {
                AppEvent label = buildLabelChangeEvent(context, packageName, snap, previous, packageRecord);
                AppEvent icon = buildIconChangeEvent(context, packageName, snap, previous, packageRecord);
                dispatch(label);
                dispatch(icon);
                if (label != null) {
                    // Only labels that are new compared with the previous snapshot are checked for
                    // clashes.
                    checkAddedLabels(packageName, snap, previous, label);
                }
            }
        }
    }

    public void onPackageRemoved(@NonNull AppContext context, @NonNull String packageName, @NonNull String action) {
        // Removal only evicts the cached snapshot and dispatches no event, so a later re-install
        // is handled with no previous snapshot.
        removeFromCache(packageName);
    }

    public final void dispatchPackageIntent(@NonNull AppContext context, @NonNull Intent intent, @NonNull String action, @NonNull String packageName) {
        // Trusted packages, packages whose registry record is ignored, and names with this prefix
        // are dropped without any event.
        if (!IconUtils.isTrustedPackage(packageName)) {
            PackageRecord packageRecord = this.installedPackages.getRecord(new PackageId(packageName));
            if (packageRecord == null || !packageRecord.isIgnored()) {
                if (!packageName.startsWith("com.google.android.trichromelibrary")) {
                    switch (action) {
                        case "android.intent.action.PACKAGE_CHANGED":
                            // The changed-component list extra may be absent, in which case
                            // buildPackageChangeEvent treats the change as having no component
                            // details.
                            onPackageChanged(context, packageName, action, intent.getStringArrayExtra("android.intent.extra.changed_component_name_list"), packageRecord);
                            return;
                        case "android.intent.action.PACKAGE_REMOVED":
                            if (!intent.getBooleanExtra("android.intent.extra.REPLACING", false)) {
                                onPackageRemoved(context, packageName, action);
                            }
                            return;
                        case "android.intent.action.PACKAGE_ADDED":
                            onPackageAdded(context, packageName, action, packageRecord);
                            return;
                        default:
                            // An action not handled above is reported as an error and produces no
                            // event.
                            this.errorReporter2.report(new IllegalArgumentException("Unknown action: " + action));
                            return;
                    }
                }
            }
        }
    }

    public final List<ActivityInfo> getActivities(@NonNull AppContext context, @NonNull String packageName) {
        try {
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
            // A package with no activities gives an empty list, whereas null means the lookup
            // failed, and refreshPackage treats a failed lookup differently.
            return activities != null ? Arrays.asList(activities) : Collections.emptyList();
        } catch (PackageManager.NameNotFoundException e) {
            this.errorReporter2.report(e);
            return null;
        } catch (RuntimeException e2) {
            return null;
        }
    }

    public final AppSnapshot loadPackageSnapshot(@NonNull AppContext context, @NonNull String packageName) {
        List<ActivityInfo> activities = getActivities(context, packageName);
        if (activities == null) {
            return null;
        }
        return AppSnapshot.fromApp(activities, queryLauncherActivities(context, packageName), packageName, context, this.settings);
    }

    @Override
    public void onDestroy(AppContext context) {
        unregisterReceiver(context);
    }

    @NonNull
    public final List<ResolveInfo> queryLauncherActivities(@NonNull AppContext context, String packageName) {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public final void registerReceiver(@NonNull AppContext context) {
        this.receiver = new PackageChangedBroadcastReceiver();
        try {
            // Passing the handler makes onReceive run on the background thread instead of the main
            // thread.
            context.registerReceiverWithDifferentPermission(this.receiver, createIntentFilter(), null, this.handlerThread.getHandler());
        } catch (Exception e) {
            this.logger2.error(this.tag, "Failed registering packageChangedBroadcastReceiver: " + e.getMessage());
            this.errorReporter2.report(e);
        }
    }

    public final void removeFromCache(@NonNull String packageName) {
        this.packageCache.remove(packageName);
    }

    @Override
    public synchronized void onCreate(AppContext context) {
        // The scan runs before the receiver is registered, so the cache is filled before any
        // broadcast can compare against it.
        scanInstalledPackages(context);
        registerReceiver(context);
    }

    public final void checkAddedLabels(@NonNull String packageName, @NonNull AppSnapshot snapshot, @NonNull AppSnapshot previous, @NonNull AppEvent event) {
        Set<String> currentLabels = snapshot.getLabels();
        // removeAll changes the set returned by snapshot.getLabels(), leaving only the labels that
        // were not there before.
        currentLabels.removeAll(previous.getLabels());
        if (!currentLabels.isEmpty()) {
            PackageId id = new PackageId(packageName);
            long timestamp = event.getTimestamp();
            long realTime = event.getRealTime();
            LabelClashMonitor clashMonitor = LabelClashMonitor.getInstance();
            for (String label : currentLabels) {
                clashMonitor.checkLabelClash(id, label, timestamp, realTime);
            }
        }
    }

    public final void unregisterReceiver(@NonNull AppContext context) {
        try {
            PackageChangedBroadcastReceiver receiver = this.receiver;
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            this.logger2.error(this.tag, "Failed unregistering packageChangedBroadcastReceiver: " + e.getMessage());
        }
        // The field is cleared and the handler thread stopped even if unregistering threw.
        this.receiver = null;
        this.handlerThread.stop();
    }

    public final AppSnapshot refreshPackage(@NonNull AppContext context, @NonNull String packageName, PackageRecord packageRecord) {
        // For an ignored package, the function returns null and leaves any cached snapshot
        // untouched.
        if (packageRecord != null && packageRecord.isIgnored()) {
            return null;
        }
        AppSnapshot snapshot = loadPackageSnapshot(context, packageName);
        if (snapshot == null) {
            // A failed load evicts the stale snapshot, so the next event for this package has no
            // previous snapshot.
            this.packageCache.remove(packageName);
            return null;
        }
        this.packageCache.put(packageName, snapshot);
        return snapshot;
    }

    @Override
    public void dispatch(AppEvent appEvent) {
        // The builders return null when there is nothing to report, so callers can pass their
        // results straight in.
        if (appEvent != null) {
            super.dispatch(appEvent);
        }
    }
}

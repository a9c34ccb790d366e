/*
 * Turns app installs, updates and removals into events and keeps per-package install records and
 * cached data in step with them. onCreate assigns every store field, registers this object as a
 * PackageRegistry listener and starts a PackageScanner thread. The scanner reports every installed
 * package as an install and then synthesizes uninstall events for packages whose stored install
 * events no longer match an installed app. The registry callbacks handle live changes in the same
 * way: build an event, add fields from the install record, permissions, connectivity and
 * foreground data, dispatch it, then update or drop the stored records. onCreate must run first,
 * because the stores, registry and notifier are only assigned there.
 */
package app.monitor;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.AppContext;
import boot.AppSettings;
import app.cache.CacheManager2;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import mivorio.EventStore;
import mivorio.InstallRecordStore;
import foreground.ForegroundMonitor;
import logging.TaggedLogger;
import packages.CacheEntry;
import packages.PackageChangeListener;
import packages.PackageId;
import packages.PackageLabels;
import packages.PackageRecord;
import packages.PackageRegistry;
import app.permissions.PermissionMonitor;
import prefs.PrefsStore;
import reporting.ErrorReporter2;
import sources.UnknownSourceStats;
import store.CacheStore;
import time.SyncedTimestamp;
import time.TimestampPair;
import usage.UsageStore;
import app.vending.PackageInstallerLookup;

import com.lantavia.lambada.cs.CleanState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;

/**
 * InstallMonitor
 *
 * Monitors app installs, updates and uninstalls and reports them as events.
 */
public class InstallMonitor extends AbstractNotificationListener implements PackageChangeListener {


    public final TaggedLogger stateManager = TaggedLogger.getInstance();
    /**
     * Receives the exceptions caught in collectPermissions and onAppUninstalled, so those failures
     * are reported instead of thrown.
     */
    public final ErrorReporter2 errorReporter = ErrorReporter2.getInstance();
    /**
     * Stays null until onCreate. untrackPackage and onAppUpdated check it for null, but
     * refreshPackage does not, so refreshPackage needs onCreate to have run.
     */
    public CacheManager2 notifier = null;

    /**
     * Assigned in onCreate and read by the scanner thread through the outer instance.
     */
    public PackageRegistry packageRegistry;

    /**
     * Scanner responsible for detecting added and removed apps.
     */
    public class PackageScanner extends Thread {

        /**
         * Passed to refreshPackage and reportInstall for every package the scan visits.
         */
        public final AppContext context;
        /**
         * Set once at the start of run, so every event synthesized in one scan carries the same
         * wall-clock time.
         */
        public long startTime = 0L;
        /**
         * Monotonic counterpart of startTime, taken right after it.
         */
        public long startRealtime = 0L;

        /**
         * Only stores the context; the scan begins when start() invokes run.
         */
        public PackageScanner(@NonNull final AppContext context) {
            this.context = context;
        }

        /**
         * Scans the installed packages.
         *
         * @return An unordered set of installed packages that are not ignored or excluded.
         */
        public final Set<PackageId> scanPackages() {

            // settings may still be null if the scan runs before onCreate assigns it, or after
            // setSettings(null), so the shared instance is loaded here.
            if (settings == null) {
                settings = AppSettings.getInstance();
            }
            // Refreshes the registry first, so both passes below work from current package data.
            packageRegistry.refresh();
            Set<PackageId> packages = new HashSet<>();
            // When the monitor is inactive, no package is visited and an empty set is returned.
            if (isActive()) {
                Set<PackageRecord> packageRecords = packageRegistry.getPackages(false);
                // The first pass refreshes every included, non-removed package before any event is
                // built, so the labels that buildInstallEvent reads come from updated registry
                // entries.
                for (PackageRecord pkg : packageRecords) {
                    PackageId pkgId = pkg.getId();
                    if (pkgId.isIgnored() || settings.isExcluded(pkgId.toString()) || pkg.isRemoved()) {
                        continue;
                    }
                    refreshPackage(context, pkgId, false);
                    // Stops the scan as soon as the monitor turns inactive, returning the set
                    // gathered so far, which is still empty during this pass.
                    if (!isActive()) {
                        return packages;
                    }
                }

                // In the second pass a removed package is added to the result before it is
                // skipped. It therefore counts as present, and reportUninstalls will not
                // synthesize an uninstall for it.
                for (PackageRecord pkg : packageRecords) {
                    PackageId pkgId = pkg.getId();
                    if (pkgId.isIgnored() || settings.isExcluded(pkgId.toString())) {
                        continue;
                    }
                    packages.add(pkgId);
                    if (pkg.isRemoved()) {
                        continue;
                    }
                    final AppEvent event =
                        new AppEvent(EventType.LMB_GLOBAL_APP_INSTALL,
                                     pkgId.toString(),
                                     true,
                                     startTime,
                                     startRealtime);
                    // Flags 0. A null PackageInfo makes reportInstall dispatch the event but skip
                    // writing an install record.
                    final PackageInfo info = packageRegistry.getPackageInfo(pkgId, 0);
                    reportInstall(this.context, event, pkgId, pkg, info);
                    if (!isActive()) {
                        return packages;
                    }
                }
            }
            return packages;
        }


        /**
         * Determines if there are any currently uninstalled applications for which installation had
         * been reported.
         *
         * @param packageIds Currently installed package IDs.
         */
        public final void reportUninstalls(Set<PackageId> packageIds) {
            //Synthesize removed apps
            if (isActive()) {
                eventStore.removeStaleEvents(EventType.LMB_GLOBAL_APP_UNINSTALL.getIntId(), null);
                // Takes the names of stored install events whose packages are not in packageIds.
                // Each one is reported as an uninstall the monitor did not observe live.
                for (String pkgName : eventStore.removeStaleEvents(EventType.LMB_GLOBAL_APP_INSTALL.getIntId(),
                                                       PackageId.toStrings(packageIds))) {
                    if (!isActive()) {
                        return;
                    }

                    AppEvent event =
                        new AppEvent(EventType.LMB_GLOBAL_APP_UNINSTALL,
                                     pkgName,
                                     true,
                                     startTime,
                                     startRealtime);

                    // With no stored record, the event is dispatched without any time or age
                    // fields.
                    InstallRecordStore.InstallRecord rec = installRecords.getRecord(pkgName);
                    if (rec != null) {
                        long now = System.currentTimeMillis();
                        long ii = rec.times.getInstallTime();
                        long ui = rec.times.getUpdateTime();
                        event.put(EventField.LONG_INSTALL_TIME, ii);
                        event.put(EventField.LONG_UPDATE_TIME, ui);
                        // Ages are wall-clock differences in milliseconds. For example, with an
                        // install time of 1,000,000 and now at 4,600,000, the install age is
                        // 3,600,000, one hour.
                        event.put(EventField.LONG_INSTALL_AGE, now - ii);
                        event.put(EventField.LONG_UPDATE_AGE, now - ui);
                    }

                    dispatch(event);
                    // Runs after the record has been read and the event dispatched, because
                    // untracking deletes that record along with the package's stored events.
                    removePackage(InstallMonitor.this, new PackageId(pkgName));
                }
            }
        }

        @Override
        public void run() {
            // Both timestamps are taken before scanning, so events reflect when the scan started,
            // not when each package was reached.
            startTime = new SyncedTimestamp().getMillis();
            startRealtime = SystemClock.elapsedRealtime();

            // The scan must come first: its installed set is what reportUninstalls compares stored
            // install events against.
            Set<PackageId> packageIds = scanPackages();
            reportUninstalls(packageIds);
        }
    }

    public AppSettings settings;

    /**
     * Static accessors that let the inner scanner and other callers reach fields that onCreate
     * assigns.
     */
    public static InstallRecordStore getInstallRecords(InstallMonitor installMonitor) {
        return installMonitor.installRecords;
    }

    public InstallRecordStore installRecords;

    public static PackageRegistry getRegistry(InstallMonitor installMonitor) {
        return installMonitor.packageRegistry;
    }

    public static EventStore getEventStore(InstallMonitor installMonitor) {
        return installMonitor.eventStore;
    }

    public static AppSettings getSettings(InstallMonitor installMonitor) {
        return installMonitor.settings;
    }

    public static void setSettings(InstallMonitor installMonitor, AppSettings a) {
        installMonitor.settings = a;
    }

    /**
     * Delegates to untrackPackage; the scanner calls it once for each synthesized uninstall.
     */
    public static void removePackage(InstallMonitor installMonitor, PackageId id) {
        installMonitor.untrackPackage(id);
    }

    public EventStore eventStore;
    public UsageStore usageStore;
    public CacheStore cacheStore;
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can still exist
     * beside it.
     */
    public static InstallMonitor instance;


    /**
     * Returns a shared instance of the install monitor
     */
    @NonNull
    public static synchronized InstallMonitor getInstance() {
        // getInstance is synchronized, so concurrent first calls cannot create two shared
        // instances.
        if (instance == null) {
            instance = new InstallMonitor();
        }
        return instance;
    }


    /**
     * Attempts to refresh the details of an app with the given ID.
     * <p>
     * If this method returns {@code true}, then a snapshot entry was obtained for the app.
     *
     * @param appContext Context.
     * @param pkgId the package ID of the app for which to add details.
     * @param packageMightBeRemoved in uninstall case, corresponds with package removed flag.
     * @return {@code true} if a snapshot entry was obtained for the app; {@code false} otherwise.
     *
     */
    public boolean refreshPackage(@NonNull AppContext appContext,
                                  @NonNull PackageId pkgId,
                                  boolean packageMightBeRemoved) {


        // Skipped when the package may already be gone, in which case the registry update receives
        // a null path.
        final String lastOpenedPath = packageMightBeRemoved ? null :
            PrefsStore.getInstance().getLastOpenedPath(pkgId.toString());

        // Dereferences notifier without a null check, so this method requires onCreate to have
        // run.
        notifier.checkPackage(pkgId.toString(), false);

        // The snapshot may be null. It is still passed to updatePackage, and the method then
        // returns false.
        CacheEntry snapshotEntry =
            CleanState.getInstance(appContext).getSnapshot(pkgId.toString(), false);

        packageRegistry.updatePackage(pkgId, snapshotEntry, lastOpenedPath);

        return (snapshotEntry != null);

    }


    /**
     * Gets the permissions of the given app to be included as the value of an event.
     *
     * @param appContext Context.
     * @param packageId the ID of the app for which to collect permissions.
     * @return A JSON array of permission names, or an empty array if there are no permissions.
     */
    @NonNull
    public final JSONArray collectPermissions(@NonNull AppContext appContext, @NonNull String packageId) {
        // A new array is always returned, so callers get an empty array rather than null when
        // nothing is found.
        JSONArray permArr = new JSONArray();
        final Set<String> permissions =
            PermissionMonitor.getInstance(appContext).getPermissions(packageId);
        if ((permissions != null) && !permissions.isEmpty()) {
            try {
                Iterator<String> permIt = permissions.iterator();
                // Stops mid-iteration if the monitor turns inactive, which can yield a partial
                // list.
                while (permIt.hasNext() && isActive()) {
                    permArr.put(permIt.next());
                }
            } catch (Exception e) {
                // Any exception while copying is reported, and the permissions added so far are
                // still returned.
                errorReporter.report(e);
            }
        }
        return permArr;
    }

    /**
     * Reports both APP_INSTALL and APP_UPDATE events to the event module.
     *
     * @param appContext    Context.
     * @param event Reference to the event being reported.
     * @param pkgId the ID of the app for which the event is being reported.
     * @param pkg the package record for the corresponding package.
     * @param packageInfo   PackageInfo object for the package.
     */
    public void reportInstall(@NonNull AppContext appContext,
                              @NonNull AppEvent event,
                              @NonNull PackageId pkgId,
                              @NonNull PackageRecord pkg,
                              PackageInfo packageInfo) {

        // The install record is written only after the enriched event is dispatched, and only when
        // packageInfo is non-null.
        this.dispatch(buildInstallEvent(appContext, event, pkgId, pkg));

        if (packageInfo != null) {
            installRecords
                .addRecord(appContext, packageInfo, pkg.getInstallerId(),
                                              pkg.isUserApp());
        }
    }

    /**
     * Determines whether the package registry tracks the given package.
     *
     * @param pkgName the ID of the package to check.
     * @return {@code true} if the package is currently tracked; {@code false} otherwise.
     */
    @Deprecated
    public boolean isTracked(@NonNull String pkgName) {
        // Looks up the registry through AppContext.requireInstance instead of the packageRegistry
        // field.
        return PackageRegistry.getInstance(AppContext.requireInstance()).isTracked(new PackageId(pkgName));
    }

    /**
     * Removes the stored records, events and cached data of an uninstalled package.
     *
     * @param pkgId Package ID to untrack.
     */
    public final void untrackPackage(@NonNull final PackageId pkgId) {

        // Every store is keyed by the package name string. All five removals use pkgId.toString(),
        // and each must match the key used when the data was stored.
        installRecords.removeRecord(pkgId.toString());

        if (notifier != null) {
            notifier.removeEntry(pkgId.toString());
        }

        eventStore.deleteEvents(pkgId.toString());
        usageStore.remove(pkgId.toString());
        cacheStore.remove(pkgId.toString());
    }

    /**
     * Scans packages and creates install records.
     *
     * @param context Context.
     */
    public final void startScanner(@NonNull final AppContext context) {
        // Each call starts a new thread, so repeated calls run independent concurrent scans.
        final PackageScanner packageScanner =
            new PackageScanner(context);
        packageScanner.start();
    }

    /**
     * Returns the names of the packages the registry relates to the given package name.
     *
     * @param pkg the package name to look up.
     * @return the related package names, or {@code null} if there are none.
     */
    public JSONArray getPackageList(String pkg) {
        if (pkg == null) {
            // A null name and a package with no related packages both yield null.
            return null;
        }
        // Converts the registry's related PackageIds to their string names before the empty check.
        Set<String> pkgNames = PackageId.toStrings(
            getRegistry(
            this).getRelatedPackages(pkg));
        if (pkgNames.isEmpty()) {
            return null;
        }
        return new JSONArray(pkgNames);

    }

    /**
     * Records an installation of a new application.
     *
     * @param appContext    Context.
     * @param pkgId the ID of the package that was installed.
     * @param pkg the package record for the corresponding package.
     * @param timestamp     the pair of times at which was the installation detected.
     */
    @Override
    public void onPackageAdded(@NonNull AppContext appContext,
                               @NonNull PackageId pkgId,
                               @NonNull PackageRecord pkg,
                               PackageInfo packageInfo,
                               @NonNull TimestampPair timestamp) {
        AppEvent event = new AppEvent(EventType.LMB_GLOBAL_APP_INSTALL, pkgId.toString(),
                                      timestamp);


        // The refresh comes first so the labels read in buildInstallEvent are current. isRemoved
        // tells the refresh whether to skip the last-opened-path lookup.
        refreshPackage(appContext, pkgId, pkg.isRemoved());
        reportInstall(appContext, event, pkgId, pkg, packageInfo);
    }


    /**
     * Records an upgrade of an app.
     *
     * @param appContext    Context.
     * @param pkgId the ID of the package that was updated.
     * @param pkg the package that was updated.
     * @param packageInfo     Information about package being installed.
     * @param timestamp     the pair of times at which was the update detected.
     */
    @Override
    public void onPackageUpdated(@NonNull AppContext appContext,
                             @NonNull PackageId pkgId,
                             PackageRecord previousSnapshot,
                             @NonNull PackageRecord pkg,
                             PackageInfo packageInfo,
                             @NonNull TimestampPair timestamp) {
        // Unlike untrackPackage, an update clears only the notifier entry and usage data. The
        // install record and stored events are kept.
        AppEvent event =
            new AppEvent(EventType.LMB_GLOBAL_APP_UPDATE, pkgId.toString(), timestamp);

        if (notifier != null) {
            notifier.removeEntry(pkgId.toString());
        }
        usageStore.remove(pkgId.toString());

        // The original install data is read before reportInstall calls addRecord with the new
        // PackageInfo, so the event carries the values from before the update.
        InstallRecordStore.InstallRecord rec = installRecords.getRecord(pkgId.toString());
        if (rec != null) {
            event.put(EventField.STRING_ORIGINAL_INSTALL_SOURCE,
                    rec.installSource);
            event.put(EventField.LONG_ORIGINAL_INSTALL_REAL_TIME,
                    rec.times.getInstallRealtime());
            event.put(EventField.LONG_ORIGINAL_INSTALL_BOOT_COUNT,
                    rec.times.getInstallBootCount());
        }

        // Always added for updates. For installs, connectivity fields are added only in
        // buildInstallEvent's user-app branch.
        ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
        event.put(EventField.LONG_LAST_INTERNET_CONNECTION_CHANGE_REAL_TIME,
                connectivityMonitor.getElapsedSinceChange());

        refreshPackage(appContext, pkgId, pkg.isRemoved());
        reportInstall(appContext, event, pkgId, pkg, packageInfo);
    }

    /**
     * Reports the removal of an app and drops its stored data.
     */
    @Override
    public void onPackageRemoved(@NonNull AppContext appContext,
                                       @NonNull PackageId pkgId,
                                       @NonNull PackageRecord ignored,
                                       @NonNull TimestampPair timestamp) {
        // The whole handler is wrapped in a try, so any failure goes to errorReporter instead of
        // propagating to the registry caller.
        try {
            AppEvent event = new AppEvent(EventType.LMB_GLOBAL_APP_UNINSTALL,
                                       pkgId.toString(),
                                       timestamp);

            // Same time and age fields as the scanner's synthesized uninstalls, so live and
            // synthesized uninstall events have the same shape.
            InstallRecordStore.InstallRecord rec = installRecords.getRecord(pkgId.toString());
            if (rec != null) {
                long now = System.currentTimeMillis();
                long ii = rec.times.getInstallTime();
                long ui = rec.times.getUpdateTime();
                event.put(EventField.LONG_INSTALL_TIME, ii);
                event.put(EventField.LONG_UPDATE_TIME, ui);
                event.put(EventField.LONG_INSTALL_AGE, now - ii);
                event.put(EventField.LONG_UPDATE_AGE, now - ui);

            }

            // Dispatch comes first, then untracking drops the record already read above, and then
            // the CleanState refresh.
            this.dispatch(event);
            untrackPackage(pkgId);
            CleanState.getInstance(appContext).refresh();
        } catch (Exception exception) {
            errorReporter.report(exception);
        }
    }


    /**
     * Builds an install event based on the event that is already constructed.
     *
     * @param appContext   Context.
     * @param event    App event.
     * @param pkgId    the package id for which the event is being reported.
     * @param pkg the package record for the corresponding package.
     * @return the event itself with additional attributes set.
     */
    public AppEvent buildInstallEvent(@NonNull AppContext appContext,
                                      @NonNull AppEvent event,
                                      @NonNull PackageId pkgId,
                                      @NonNull PackageRecord pkg) {

        // settings may be null here, as in scanPackages, so it is loaded on first use.
        if (settings == null) {
            settings = AppSettings.getInstance();
        }

        // Caches the package's permissions before collectPermissions reads them through
        // PermissionMonitor.
        PermissionMonitor.getInstance(appContext).cachePermissions(appContext, pkgId.toString());
        // When permission collection is disabled, ARRAY_PERMISSIONS is put with a null value.
        final boolean reportFgd = !settings.isPermissionCollectionDisabled();
        final JSONArray fgdPerms = reportFgd ? collectPermissions(appContext, pkgId.toString()): null;

        PackageId installerId = pkg.getInstallerId();

        // A package with no installer gets a null source for both legacy install-source fields.
        String source = installerId != null ? installerId.toString() : null;

        PackageLabels packageLabels = packageRegistry.getLabels(pkgId);

        // put returns the event, so the common fields are chained onto one statement.
        event.put(EventField.STRING_INSTALL_SOURCE_LEGACY, source)
             .put(EventField.STRING_INSTALL_SOURCE_MD5_LEGACY, PackageInstallerLookup.getInstaller(appContext, source))
             .put(EventField.STRING_APPLICATION_LABEL, packageLabels.applicationLabel)
             .put(EventField.STRING_ACCESSIBILITY_LABEL, packageLabels.accessibilityLabel)
             .put(EventField.ARRAY_PERMISSIONS, fgdPerms);

        // Extra context is gathered only for user apps that have no installer or whose installer
        // the registry does not know.
        if (pkg.isUserApp() && ((installerId == null) || !packageRegistry.isKnownInstaller(installerId))) {
            // Raw Pair: first is put as the file path and second as the file open time.
            final Pair apkOpenEvent =
                FileSystemMonitor.getInstance().getLastApkEvent();
            if (apkOpenEvent != null) {
                event.put(EventField.STRING_FILE_PATH, apkOpenEvent.first);
                event.put(EventField.LONG_FILE_OPEN_TIME, apkOpenEvent.second);
            }

            // Asks for the last 3 foreground packages, and the field is added only when at least
            // one is returned.
            final JSONArray fgdForegroundPackages = ForegroundMonitor.getInstance().getLastForegroundPackages(3);
            if (fgdForegroundPackages.length() > 0) {
                event.put(EventField.ARRAY_LAST_FOREGROUND_PACKAGES,
                                        fgdForegroundPackages);
            }

            event.put(EventField.LONG_TIME_SINCE_LAST_INSTALL_FROM_UNKNOWN_SOURCES_PROMPT,
                                    UnknownSourceStats.getTimeSinceLastPrompt());

            // Connection status and type are read from the same ConnectivityMonitor instance, one
            // call each.
            final ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance();
            event.put(EventField.BOOLEAN_INTERNET_CONNECTION_STATUS,
                                    connectivityMonitor.isConnected());
            event.put(EventField.INTEGER_INTERNET_CONNECTION_TYPE,
                                    connectivityMonitor.getConnectionState());
        }
        return event;
    }


    @Override
    public void onDestroy(AppContext appContext) {
        // Reverses the addListener call in onCreate, so registry callbacks stop reaching this
        // monitor.
        PackageRegistry.getInstance(appContext).removeListener(this);
    }

    /**
     * Initializes the stores, registers this monitor with the package registry and starts the
     * initial package scan.
     *
     * @param appContext Context.
     */
    @Override
    public synchronized void onCreate(AppContext appContext) {
        // onCreate is synchronized, so concurrent calls cannot interleave the field assignments
        // below.
        this.packageRegistry = PackageRegistry.getInstance(appContext);

        this.packageRegistry.addListener(this);
        this.settings = AppSettings.getInstance();
        this.eventStore = EventStore.getInstance(appContext);
        this.installRecords = InstallRecordStore.getInstance(appContext);
        this.usageStore = UsageStore.getInstance(appContext);
        this.cacheStore = CacheStore.getInstance(appContext);

        this.notifier = CacheManager2.getInstance(appContext);

        // Started last, after every store and the notifier are assigned, because the scanner
        // thread uses all of them.
        startScanner(appContext);

    }

    public InstallMonitor() {
        // Passes the superclass the three event types this monitor dispatches.
        super(new HashSet<>(Arrays.asList(EventType.LMB_GLOBAL_APP_INSTALL, EventType.LMB_GLOBAL_APP_UPDATE, EventType.LMB_GLOBAL_APP_UNINSTALL)));

    }
}

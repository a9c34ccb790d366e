/*
 * Tracks which permissions each installed package currently holds, and derives from that the set
 * of packages holding an SMS send or write permission. A per-package cache of granted names is
 * filled either one package at a time by cachePermissions or in bulk by
 * refreshInstalledPermissions, both through collectGrantedPermissions. syncPermissionStates later
 * compares live grant flags against that cache, patches it in place and reports changes to
 * sensitive permissions to a listener. Every cache update also passes through updateSmsPackage,
 * which keeps smsPackages in step, and toJsonArray exports that set.
 */
package app.permissions;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.AppContext;
import reporting.ErrorReporter2;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.lambada.core.IconUtils;
import app.monitor.AppPermissionMonitor;
import boot.AppSettings;
import logging.TaggedLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

public class PermissionMonitor {
    public final PackageManager packageManager;
    public final AppSettings policy;
    /**
     * Set lazily by getInstance and cleared by syncPermissionStates when no PackageManager is
     * available, so the next getInstance builds a new monitor.
     */
    public static PermissionMonitor instance;
    /**
     * Static, so at most one syncPermissionStates pass runs at a time across all instances. A call
     * that cannot take the lock returns at once.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    /**
     * Guards smsPackages, a plain HashSet read and written from several methods.
     */
    public static final Object listLock = new Object();
    /**
     * Package names that never enter smsPackages, even when they hold an SMS permission.
     */
    public static final Set<String> ignoredPackages = new HashSet<>(
            Arrays.asList("com.samsung.android.geargplugin", "com.samsung.android.app.watchmanager",
                    "com.sec.android.easyMover", "com.samsung.android.app.simplesharing", "com.samsung.android.neatplugin",
                    "com.garmin.android.apps.connectmobile", "com.google.android.wearable.app", "com.samsung.android.waterplugin"));
    /**
     * Maps a package name to its set of granted permission names. syncPermissionStates mutates the
     * inner sets in place.
     */
    public final ConcurrentHashMap<String, HashSet<String>> permissionsByPackage = new ConcurrentHashMap<>();
    private boolean bulkFilled;
    public final HashSet<String> smsPackages = new HashSet<>();
    public final ErrorReporter2 logger = ErrorReporter2.getInstance();
    public final TaggedLogger config = TaggedLogger.getInstance();
    public final String logTag = config.tagFor(this);

    public PermissionMonitor(AppContext context) {
        this.packageManager = context.getPackageManager();
        this.policy = AppSettings.getInstance();
    }

    public static synchronized PermissionMonitor getInstance(@NonNull AppContext context) {
        if (PermissionMonitor.instance == null) {
            PermissionMonitor.instance = new PermissionMonitor(context);
        }
        return PermissionMonitor.instance;
    }

    /**
     * Caches one package's granted permissions. A package with no requested permissions is left
     * out of both the cache and the SMS bookkeeping. Lookup failures, such as an unknown package
     * name, are reported and leave the cache unchanged.
     */
    public void cachePermissions(AppContext context, @NonNull String packageName) {
        if (context == null) {
            logger.report(new Exception("addToPermissionList called with null context"));
        } else {
            PackageManager packageManager = context.getPackageManager();

            try {
                // GET_PERMISSIONS is needed for requestedPermissions and its flags to be filled in.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                String[] permissions = packageInfo.requestedPermissions;
                if (permissions != null && permissions.length != 0) {
                    HashSet<String> granted = this.collectGrantedPermissions(packageInfo, permissions);
                    this.updateSmsPackage(packageName, granted);
                    this.permissionsByPackage.put(packageName, granted);
                }
            } catch (Exception e) {
                logger.report(e);
            }
        }
    }

    /**
     * Runs only until the first bulk pass has started, so after it later calls do nothing. A null
     * requestedPermissions skips the package, while an empty array stores an empty set.
     */
    public synchronized void refreshInstalledPermissions() {
        if (this.packageManager != null && !this.bulkFilled) {
            List<PackageInfo> packages = this.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            this.bulkFilled = true;
            Iterator iterator = packages.iterator();

            while (true) {
                String[] perms;
                PackageInfo packageInfo;
                // Skips packages whose requested list is null, and ends the whole method once the
                // iterator runs out.
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    packageInfo = (PackageInfo) iterator.next();
                    perms = packageInfo.requestedPermissions;
                } while (perms == null);

                HashSet<String> granted = this.collectGrantedPermissions(packageInfo, perms);
                this.updateSmsPackage(packageInfo.packageName, granted);
                this.permissionsByPackage.put(packageInfo.packageName, granted);
            }
        }
    }

    /**
     * Returns the subset of rawPerms that the system knows and that is marked granted. The flags
     * array is read at the same index, so rawPerms must be this packageInfo's own
     * requestedPermissions. For example, perms [A, B, C] with flags [2, 0, 2], where C is unknown
     * to the system, gives {A}.
     */
    public final HashSet<String> collectGrantedPermissions(PackageInfo packageInfo, String[] rawPerms) {
        HashSet<String> granted = new HashSet<>();

        for (int idx = 0; idx < rawPerms.length; ++idx) {
            String perm = rawPerms[idx];

            // Permissions unknown to the system are skipped.
            try {
                this.packageManager.getPermissionInfo(perm, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }

            // Flag 2 marks the requested permission as granted.
            boolean isGranted = (packageInfo.requestedPermissionsFlags[idx] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            if (isGranted) {
                granted.add(perm);
            }
        }

        return granted;
    }

    /**
     * Triggers the one-time bulk fill first. It returns null for a package never cached, and
     * otherwise returns the live cached set that syncPermissionStates mutates.
     */
    public Set<String> getPermissions(String packageName) {
        this.refreshInstalledPermissions();
        return this.permissionsByPackage.get(packageName);
    }

    public JSONArray toJsonArray() {
        synchronized (listLock) {
            // Returns null rather than an empty array when no SMS packages are tracked.
            return this.smsPackages.size() != 0 ? new JSONArray(this.smsPackages) : null;
        }
    }

    /**
     * Returns at once, without calling the listener, when the monitor is inactive, the policy is
     * disabled or another pass holds the lock.
     */
    public void syncPermissionStates(AppPermissionMonitor monitor, PermissionListener listener) {
        if (monitor.isActive() && !policy.isDisabled() && lock.tryLock()) {
            try {
                if (packageManager == null) {
                    instance = null;
                    listener.onComplete();
                    return;
                }

                for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {

                    // Checked per package and per permission so that deactivation stops the pass
                    // early. The finally block still releases the lock.
                    if (!monitor.isActive()) return;

                    String[] declaredPermissions = packageInfo.requestedPermissions;
                    if (declaredPermissions == null) continue;

                    String pkg = packageInfo.packageName;
                    HashSet<String> cached = permissionsByPackage.get(pkg);

                    for (int i = 0; i < declaredPermissions.length; i++) {

                        if (!monitor.isActive()) break;

                        String perm = declaredPermissions[i];
                        boolean granted = (packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;

                        // Packages that were never cached produce no events. Their SMS entry is
                        // removed below because cached is null, unless the package is excluded.
                        if (cached == null) continue;

                        // A newly granted permission is added to the cache, with a state 1 event
                        // if the policy marks it sensitive. The next branch mirrors this for a
                        // revoked permission, with state 0.
                        if (!cached.contains(perm) && granted) {
                            cached.add(perm);

                            if (policy.isSensitivePermission(perm)) {
                                AppEvent ev = new AppEvent(EventType.LMB_PERM_APP, pkg)
                                        .put(EventField.STRING_PERMISSION, perm)
                                        .put(EventField.INTEGER_STATE, 1);
                                listener.onEvent(ev);
                            }

                        } else if (cached.contains(perm) && !granted) {
                            cached.remove(perm);

                            if (policy.isSensitivePermission(perm)) {
                                AppEvent ev = new AppEvent(EventType.LMB_PERM_APP, pkg)
                                        .put(EventField.STRING_PERMISSION, perm)
                                        .put(EventField.INTEGER_STATE, 0);
                                listener.onEvent(ev);
                            }
                        }
                    }

                    updateSmsPackage(pkg, cached);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Adds the package to smsPackages when the list holds SEND_SMS or WRITE_SMS and the package is
     * neither clean-state per IconUtils nor in ignoredPackages. Otherwise it removes the package.
     * A null list counts as holding neither permission.
     */
    public final void updateSmsPackage(@NonNull String packageName, HashSet<String> permissionList) {
        Objects.requireNonNull(packageName);
        boolean hasSmsPermission = permissionList != null && (permissionList.contains("android.permission.SEND_SMS") || permissionList.contains("android.permission.WRITE_SMS"));

        // Excluded packages return before either branch, so an excluded package already in
        // smsPackages stays there.
        if (policy.isExcludedPackage(packageName)) {
            return;
        }
        if (hasSmsPermission) {
            synchronized (listLock) {
                if (!IconUtils.isCleanStatePackage(packageName) && !ignoredPackages.contains(packageName)) {
                    this.smsPackages.add(packageName);
                }
            }
        } else {
            synchronized (listLock) {
                this.smsPackages.remove(packageName);
            }
        }
    }

    /**
     * Receives permission change events from syncPermissionStates. onComplete is called only on
     * the path where no PackageManager is available.
     */
    public interface PermissionListener {
        void onEvent(AppEvent event);
        void onComplete();
    }
}

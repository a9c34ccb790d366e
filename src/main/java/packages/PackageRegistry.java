/*
 * The installed packages as the detection sees them: one PackageRecord per package, read from the
 * PackageManager (label, installer, signing certificate, system flag), kept after removal (marked
 * removed), with a label index for the label-clash check. The AppInstallUninstallReceiver that
 * getInstance registers feeds it the install, update and removal broadcasts; each one updates the
 * record and is passed on to the PackageChangeListeners.
 */
package packages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.AppContext;
import com.lantavia.lambada.shared.apps.AppInstallUninstallReceiver;
import time.TimestampPair;

public class PackageRegistry {
    /** GET_META_DATA | GET_SIGNING_CERTIFICATES */
    private static final int RECORD_FLAGS = PackageManager.GET_META_DATA | PackageManager.GET_SIGNING_CERTIFICATES;

    private static PackageRegistry instance;

    private final AppContext context;
    private final Map<PackageId, PackageRecord> records = new HashMap<>();
    private final List<PackageChangeListener> listeners = new CopyOnWriteArrayList<>();
    private boolean loaded = false;

    public PackageRegistry(@NonNull AppContext context) {
        this.context = context;
    }

    public static synchronized PackageRegistry getInstance(@NonNull Context context) {
        if (instance == null) {
            AppContext appContext = AppContext.getInstance(context);
            instance = new PackageRegistry(appContext);
            new AppInstallUninstallReceiver(instance).register(appContext);
        }
        return instance;
    }

    public void addListener(@NonNull PackageChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(@NonNull PackageChangeListener listener) {
        listeners.remove(listener);
    }

    /** Reads the installed packages once; later calls keep what is held. */
    public synchronized void load() {
        if (!loaded) {
            reload();
        }
    }

    /** Reads the installed packages again; records of packages no longer installed are marked removed. */
    public synchronized void reload() {
        Set<PackageId> present = new HashSet<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(RECORD_FLAGS)) {
            PackageRecord record = readRecord(info);
            PackageRecord old = records.get(record.id);
            if (old != null) {
                record.lastOpenedPath = old.lastOpenedPath;
                record.firstRunTime = old.firstRunTime;
            }
            records.put(record.id, record);
            present.add(record.id);
        }
        for (PackageRecord record : records.values()) {
            if (!present.contains(record.id)) {
                record.removed = true;
            }
        }
        loaded = true;
    }

    public void refresh() {
        reload();
    }

    private PackageRecord readRecord(@NonNull PackageInfo info) {
        PackageManager pm = context.getPackageManager();
        String label = info.applicationInfo == null ? null : String.valueOf(info.applicationInfo.loadLabel(pm));
        String installer = null;
        try {
            installer = pm.getInstallSourceInfo(info.packageName).getInstallingPackageName();
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // no installer known
        }
        return PackageRecord.of(info, label, installer);
    }

    /** The record of the package, or null when the registry does not know it. */
    public synchronized PackageRecord findRecord(@NonNull PackageId id) {
        load();
        return records.get(id);
    }

    public PackageRecord getRecord(@NonNull PackageId id) {
        return findRecord(id);
    }

    public boolean isTracked(@NonNull PackageId id) {
        PackageRecord record = findRecord(id);
        return record != null && !record.isRemoved();
    }

    /** Whether the cloud should be asked about the package: known, installed and not ignored. */
    public boolean isEligible(@NonNull PackageId id) {
        PackageRecord record = findRecord(id);
        return record != null && !record.isRemoved() && !record.isIgnored();
    }

    /** An installer the registry holds as a system package (a store that came with the device). */
    public boolean isKnownInstaller(@NonNull PackageId installer) {
        PackageRecord record = findRecord(installer);
        return record != null && !record.isRemoved() && !record.isUserApp();
    }

    /** All records; with installedOnly, those of removed packages are left out. */
    public synchronized Set<PackageRecord> getPackages(boolean installedOnly) {
        load();
        Set<PackageRecord> result = new LinkedHashSet<>();
        for (PackageRecord record : records.values()) {
            if (!installedOnly || !record.isRemoved()) {
                result.add(record);
            }
        }
        return result;
    }

    public Set<PackageRecord> getRecords(boolean installedOnly) {
        return getPackages(installedOnly);
    }

    public Set<PackageRecord> getAllRecords(boolean installedOnly) {
        return getPackages(installedOnly);
    }

    public Set<PackageId> getPackageIds() {
        Set<PackageId> ids = new LinkedHashSet<>();
        for (PackageRecord record : getPackages(true)) {
            ids.add(record.id);
        }
        return ids;
    }

    public Set<String> getAppLabels(boolean installedOnly) {
        Set<String> labels = new LinkedHashSet<>();
        for (PackageRecord record : getPackages(installedOnly)) {
            if (record.label != null && !record.label.isEmpty()) {
                labels.add(record.label);
            }
        }
        return labels;
    }

    /** The installed packages that show the label. */
    public Set<PackageId> getPackagesByLabel(@NonNull String label) {
        Set<PackageId> ids = new LinkedHashSet<>();
        for (PackageRecord record : getPackages(true)) {
            if (label.equals(record.label)) {
                ids.add(record.id);
            }
        }
        return ids;
    }

    /** The other installed packages signed with the same certificate as the package. */
    public Set<PackageId> getRelatedPackages(@NonNull String packageName) {
        Set<PackageId> ids = new LinkedHashSet<>();
        PackageRecord record = findRecord(new PackageId(packageName));
        if (record == null || record.signature == null) {
            return ids;
        }
        for (PackageRecord other : getPackages(true)) {
            if (!other.id.equals(record.id) && record.signature.equals(other.signature)) {
                ids.add(other.id);
            }
        }
        return ids;
    }

    public PackageInfo getPackageInfo(@NonNull PackageId id, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(id.toString(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public PackageLabels getLabels(@NonNull PackageId id) {
        PackageRecord record = findRecord(id);
        String accessibilityLabel = null;
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent("android.accessibilityservice.AccessibilityService").setPackage(id.toString());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            accessibilityLabel = String.valueOf(info.loadLabel(pm));
            break;
        }
        return new PackageLabels(record == null ? null : record.label, accessibilityLabel);
    }

    /** Takes what a snapshot of the package adds to its record: its label and the last opened path. */
    public synchronized void updatePackage(@NonNull PackageId id, CacheEntry snapshot, String lastOpenedPath) {
        PackageRecord record = findRecord(id);
        if (record == null) {
            return;
        }
        if (snapshot != null && snapshot.label != null) {
            record.label = snapshot.label;
        }
        if (lastOpenedPath != null) {
            record.lastOpenedPath = lastOpenedPath;
            if (record.firstRunTime == 0) {
                record.firstRunTime = System.currentTimeMillis();
            }
        }
    }

    private synchronized PackageRecord[] readChanged(@NonNull PackageId id) {
        load();
        PackageRecord previous = records.get(id);
        PackageInfo info = getPackageInfo(id, RECORD_FLAGS);
        if (info == null) {
            return new PackageRecord[]{previous, null};
        }
        PackageRecord record = readRecord(info);
        if (previous != null) {
            record.lastOpenedPath = previous.lastOpenedPath;
            record.firstRunTime = previous.firstRunTime;
        }
        records.put(id, record);
        return new PackageRecord[]{previous, record};
    }

    public void onPackageAdded(@NonNull AppContext appContext, @NonNull PackageId id, @NonNull Intent intent, @NonNull TimestampPair timestamps) {
        PackageRecord record = readChanged(id)[1];
        if (record == null) {
            return;
        }
        PackageInfo info = getPackageInfo(id, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        for (PackageChangeListener listener : listeners) {
            listener.onPackageAdded(appContext, id, record, info, timestamps);
        }
    }

    public void onPackageReplaced(@NonNull AppContext appContext, @NonNull PackageId id, @NonNull Intent intent, @NonNull TimestampPair timestamps) {
        PackageRecord[] change = readChanged(id);
        if (change[1] == null) {
            return;
        }
        PackageInfo info = getPackageInfo(id, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        for (PackageChangeListener listener : listeners) {
            listener.onPackageUpdated(appContext, id, change[0], change[1], info, timestamps);
        }
    }

    public void onPackageRemoved(@NonNull AppContext appContext, @NonNull PackageId id, @NonNull Intent intent, @NonNull TimestampPair timestamps) {
        PackageRecord record;
        synchronized (this) {
            load();
            record = records.get(id);
            if (record == null) {
                record = new PackageRecord(id, null, null, null, true, false);
                records.put(id, record);
            }
            record.removed = true;
        }
        for (PackageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPackageRemoved(appContext, id, record, timestamps);
        }
    }
}

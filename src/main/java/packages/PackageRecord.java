/*
 * What the PackageRegistry knows of one package: its label, installer, signature and flags, read
 * from the PackageManager, plus what the monitors add (the last opened path and when the package
 * was first seen opened). A record stays after the package is removed, marked removed.
 */
package packages;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

public class PackageRecord {
    public final PackageId id;
    public String label;
    public final PackageId installSource;
    public final PackageSignature signature;
    public final boolean userApp;
    /** The package has no application to scan, so the cloud has nothing to say about it. */
    public final boolean emptyResult;
    public boolean removed = false;
    public String lastOpenedPath = null;
    public long firstRunTime = 0;

    public PackageRecord(@NonNull PackageId id, String label, PackageId installSource,
                         PackageSignature signature, boolean userApp, boolean emptyResult) {
        this.id = id;
        this.label = label;
        this.installSource = installSource;
        this.signature = signature;
        this.userApp = userApp;
        this.emptyResult = emptyResult;
    }

    /** A record from a PackageInfo read with GET_SIGNING_CERTIFICATES. */
    public static PackageRecord of(@NonNull PackageInfo info, String label, String installer) {
        ApplicationInfo app = info.applicationInfo;
        boolean userApp = app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        boolean emptyResult = app == null;
        return new PackageRecord(new PackageId(info.packageName), label,
                installer == null ? null : new PackageId(installer), PackageSignature.of(info), userApp, emptyResult);
    }

    public PackageId getId() {
        return id;
    }

    public PackageId getPackageId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public PackageId getInstallerId() {
        return installSource;
    }

    public PackageId getInstallSource() {
        return installSource;
    }

    public PackageSignature getSignature() {
        return signature;
    }

    public boolean isUserApp() {
        return userApp;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isIgnored() {
        return id.isIgnored();
    }

    /** An installed package (not removed) whose signature was read. */
    public boolean isValid() {
        return !removed && signature != null;
    }

    public boolean isEmptyResult() {
        return emptyResult;
    }

    public long getFirstRunTime() {
        return firstRunTime;
    }

    @Override
    public String toString() {
        return id + (removed ? " (removed)" : "") + (label != null ? " \"" + label + "\"" : "");
    }
}

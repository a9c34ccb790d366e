/*
 * Immutable record of one queued upload row: path or package name, file flag, bundle id, force
 * flag and creation time. The shorter constructors all chain to the five-argument one, defaulting
 * bundleId to null, force to false and createdAt to 0.
 */
package com.lantavia.scanner.belrero;

public class UploadData {

    /**
     * 1 for a file path and 0 for a package name, as queuePackageUpload writes it.
     */
    private int isFile;
    private String pkgname;
    private String bundleId;
    private boolean force;
    private long createdAt;

    public UploadData(String pkg, int file) {
        this(pkg, file, null);
    }

    public String getBundleId() {
        return bundleId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean getForce() {
        return force;
    }

    public int getIsFile() {
        return isFile;
    }

    public String getPkgname() {
        return pkgname;
    }

    @Override
    public String toString() {
        // The bundle id is left out of this text.
        return "UploadData [isFile=" + isFile + ", pkgname=" + pkgname + ", force=" + force + ", createdAt=" + createdAt + "]";
    }

    public UploadData(String aPackage, int file, String bundleId) {
        this(aPackage, file, bundleId, false);
    }

    public UploadData(String aPackage, int file, String bundleId, boolean force) {
        this(aPackage, file, bundleId, force, 0);
    }

    public UploadData(String aPackage, int file, String bundleId, boolean force, long createdAt) {
        isFile = file;
        pkgname = aPackage;
        this.bundleId = bundleId;
        this.force = force;
        this.createdAt = createdAt;
    }
}

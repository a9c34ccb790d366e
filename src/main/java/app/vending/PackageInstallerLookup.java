/*
 * Returns the installer recorded in CacheManager2's entry for a package, or null when the package
 * name is null or no entry exists.
 */
package app.vending;

import androidx.annotation.NonNull;

import app.AppContext;
import packages.CacheEntry;
import app.cache.CacheManager2;

public class PackageInstallerLookup {
    public static String getInstaller(@NonNull AppContext context, String packageName) {
        if (packageName == null) return null;
        CacheManager2 cacheManager = CacheManager2.getInstance(context);
        CacheEntry entry = cacheManager.getEntry(packageName, false);
        if (entry == null) return null;
        return entry.installer;
    }
}

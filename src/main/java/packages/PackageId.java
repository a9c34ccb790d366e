/*
 * An installed package, named by its package name; two ids are equal when their names are.
 * toString gives the name. Whether the package is ignored or a system app is asked of AppSettings.
 */
package packages;

import androidx.annotation.NonNull;

import boot.AppSettings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class PackageId {
    @NonNull
    public final String name;

    public PackageId(@NonNull String name) {
        this.name = name;
    }

    public boolean isIgnored() {
        return AppSettings.getInstance().isPackageIgnored(name);
    }

    public boolean isSystem() {
        return AppSettings.getInstance().isSystemApp(name);
    }

    @NonNull
    public static Set<String> toStrings(@NonNull Collection<PackageId> ids) {
        Set<String> names = new HashSet<>();
        for (PackageId id : ids) {
            names.add(id.name);
        }
        return names;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackageId && name.equals(((PackageId) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }
}

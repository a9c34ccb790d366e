/*
 * Names a supported chat app whose window came to the foreground.
 */
package app.accessibility2;

import androidx.annotation.NonNull;

public class PackageKey {
    @NonNull
    public final String packageName;

    public PackageKey(@NonNull String packageName) {
        this.packageName = packageName;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }
}

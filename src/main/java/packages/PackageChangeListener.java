/*
 * Receives the PackageRegistry's install, update and removal callbacks, with the package's record
 * as the registry holds it (for an update also the record from before) and the times the change
 * was seen.
 */
package packages;

import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import time.TimestampPair;

public interface PackageChangeListener {
    void onPackageAdded(@NonNull AppContext appContext, @NonNull PackageId packageId,
                        @NonNull PackageRecord record, PackageInfo packageInfo,
                        @NonNull TimestampPair timestamps);

    void onPackageUpdated(@NonNull AppContext appContext, @NonNull PackageId packageId,
                          PackageRecord previous, @NonNull PackageRecord record,
                          PackageInfo packageInfo, @NonNull TimestampPair timestamps);

    void onPackageRemoved(@NonNull AppContext appContext, @NonNull PackageId packageId,
                          @NonNull PackageRecord record, @NonNull TimestampPair timestamps);
}

/*
 * Source of the SDK version string that reports carry.
 */
package startup;

import androidx.annotation.NonNull;

public interface VersionProvider {
    @NonNull
    String getVersion();
}

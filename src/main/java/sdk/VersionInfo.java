/*
 * The version of the scanning component that the cloud requests name.
 */
package sdk;

import androidx.annotation.NonNull;

public interface VersionInfo {
    @NonNull
    String getVersion();
}

/*
 * Names a cloud endpoint: the path, relative to the server, that a request is posted to.
 */
package cloudapi;

import androidx.annotation.NonNull;

public interface DeduplicationPolicy {
    @NonNull
    String getName();
}

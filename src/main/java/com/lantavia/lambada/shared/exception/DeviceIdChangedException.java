/*
 * Unchecked exception whose message records an id change as "oldId -> newId".
 */
package com.lantavia.lambada.shared.exception;

import androidx.annotation.NonNull;

public class DeviceIdChangedException extends RuntimeException {

    public DeviceIdChangedException(@NonNull String oldId, @NonNull String newId) {
        super(oldId + " -> " + newId);
    }
}

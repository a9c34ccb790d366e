/*
 * Unchecked exception naming the runtime permission a query needed but did not have.
 */
package com.lantavia.lambada.shared.exception;

import androidx.annotation.NonNull;

public class MissingPermissionException extends RuntimeException {

    public MissingPermissionException(@NonNull String permission) {
        super(permission);
    }
}

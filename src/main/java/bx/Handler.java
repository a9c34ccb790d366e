/*
 * Receives the BX messages LambadaManager.dispatchMessage passes on.
 */
package bx;

import androidx.annotation.NonNull;

public interface Handler {
    void handle(@NonNull BxMessage message);
}

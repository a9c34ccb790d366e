/*
 * Returns a new CloseGuard on every call; none is cached or shared.
 */
package app.context;

import android.util.CloseGuard;

public final class CloseGuardFactory {
    /**
     * Creates a new instance of CloseGuard
     */
    public static CloseGuard create() {
        return new CloseGuard();
    }
}

/*
 * Tells whether an exception from startForeground is Android 12's refusal to start a foreground
 * service from the background (ForegroundServiceStartNotAllowedException), which the caller can
 * work around, rather than a real failure.
 */
package compat;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

import androidx.annotation.Nullable;

public final class ForegroundStartChecks {
    private ForegroundStartChecks() {
    }

    public static boolean isForegroundStartRestricted(@Nullable Exception e) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException;
    }
}

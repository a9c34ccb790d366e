/*
 * Recognises the refusal of a foreground service start while the app is in the background
 * (Android 12 and later), for which the service falls back to a worker.
 */
package observer;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

public final class ForegroundExceptions {
    private ForegroundExceptions() {
    }

    public static boolean isRestricted(Exception e) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof ForegroundServiceStartNotAllowedException;
    }
}

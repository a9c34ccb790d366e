/*
 * Keeps the detection's process from being suspended while it runs: acquire takes a partial wake
 * lock, release lets it go. Both are idempotent.
 */
package startup;

import android.content.Context;
import android.os.PowerManager;

import app.AppContext;

public class AutofillCompat {
    private PowerManager.WakeLock wakeLock;

    public synchronized void acquire() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) AppContext.requireInstance().getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lambada:observer");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}

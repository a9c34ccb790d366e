/*
 * Common base of monitors and sensors: the permissions or special grants (ACCESSIBILITY,
 * NOTIFICATION_ACCESS, PACKAGE_USAGE_STATS, ...) a part needs to run, and its create and destroy
 * hooks. isBlocked answers whether one of them is missing right now.
 */
package lifecycle;

import androidx.annotation.NonNull;

import app.AppContext;
import permission.PermissionChecks;

public abstract class LifecycleBase implements ListenerCallback {
    /** What the part needs; null or empty when it needs nothing. */
    public final String[] permissions;

    public LifecycleBase(String[] permissions) {
        this.permissions = permissions;
    }

    public boolean isBlocked(@NonNull AppContext context) {
        if (permissions == null) {
            return false;
        }
        for (String permission : permissions) {
            if (PermissionChecks.isPermissionDenied(context, permission)) {
                return true;
            }
        }
        return false;
    }

    public boolean shouldSkip(@NonNull AppContext context) {
        return isBlocked(context);
    }

    public void onCreate(AppContext context) {
    }

    public void onDestroy(AppContext context) {
    }
}
